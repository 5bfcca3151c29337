/*
 * Builds tables for schemes whose model has extension dimensions. Mapping dimensions and
 * comparison-table DDL come from the Ex helpers of the base service. The import table types each
 * column by whether its base entity matches an extension field. Extension fields are looked up
 * through a DIExtendDim4ModelIntegrateService built from the scheme held by the service.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;

public class DIModelExDataHandleService extends DIModelDataHandleService {

    // 含有扩展模型维度
    @Override
    public Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        return getMappingDimEx(id, modelId);
    }

    @Override
    protected Pair<Pair<String, String>, List<DynamicObject>> getImportTableDdl(long schemeId, String tableName, List<String> baseEntList, String singlemetric, String textfield) {
        List<String> primaryKey = new ArrayList<>(10);
        primaryKey.add("fexecuteid");
        StringBuilder sb = new StringBuilder();
        appendCreate(sb, tableName);
        this.buildSql(sb, "fid", "bigint");
        impTablePkType = "bigint";
        primaryKey.add("fid");

        this.buildSql(sb, "fexecuteid", "bigint");

        // The extension lookup is built from the inherited scheme field, not from the schemeId
        // argument, so that field must be set before this method runs.
        DIExtendDim4SchemeService service = new DIExtendDim4ModelIntegrateService(this.scheme);
        Map<String, Tuple<String, String, Long>> fieldNumber2Name_DT_ID = service.getFieldNumber2Name_DT_ID();

        List<DynamicObject> objectList = new ArrayList<>(10);
        for (String baseEnt : baseEntList) {
            boolean isExtFiled = false;
            // Each base entity number is compared with every extension field key after
            // changeNumber, and the first match sets the column type. Text gives varchar(200);
            // currency, uncurrency, proportion and default give decimal(34,15); datetime gives
            // datetime.
            for (Map.Entry<String, Tuple<String, String, Long>> entry : fieldNumber2Name_DT_ID.entrySet()) {
                String fileId = entry.getKey();
                if (!service.changeNumber(fileId).equals(baseEnt)) {
                    continue;
                }
                String dataType = entry.getValue().p2;
                if (dataType.equals(DataTypeEnum.TXT.getOIndex())) {
                    this.buildSql(sb, "f" + baseEnt, "varchar(200)");
                } else if (dataType.equals(DataTypeEnum.CURRENCY.getOIndex())
                    || dataType.equals(DataTypeEnum.UNCURRENCY.getOIndex())
                    || dataType.equals(DataTypeEnum.PROPORTION.getOIndex())
                    || dataType.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                    this.buildSql(sb, "f" + baseEnt, "decimal(34,15)");
                } else if (dataType.equals(DataTypeEnum.DATETP.getOIndex())) {
                    this.buildSql(sb, "f" + baseEnt, "datetime");
                }
                // Matched extension fields get no table label object; only plain dimensions below
                // are labelled.
                isExtFiled = true;
                break;
            }

            if (!isExtFiled) {
                addTableLabelObj(objectList, schemeId, tableName, baseEnt, "varchar(200)");
                this.buildSql(sb, "f" + baseEnt, "varchar(200)");
            }
        }
        // Unlike the base class, this version adds no metric or text column, and the column list
        // ends with fdatafrom.
        this.buildSql(sb, "fdatafrom", "char(1)");
        sb.setCharAt(sb.length() - 1, ')');
        sb.append(";");
        String pk = String.join(",", primaryKey);
        String pkSql = buildPkSql(tableName, pk);
        return Pair.onePair(Pair.onePair(sb.toString(), pkSql), objectList);
    }

    @Override
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType, String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        // The metric and text names and types are ignored; the comparison table is built from the
        // mapping dimensions alone.
        return getCopyTableDdlEx(tableName, mappingDim);
    }
}
