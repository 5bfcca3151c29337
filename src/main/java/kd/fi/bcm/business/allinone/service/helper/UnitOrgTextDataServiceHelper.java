/*
 * Copies the non-numeric values of one organisation's cells from the EIRpt process member to the
 * IRpt process member, for the same scenario, year, period and currency. It queries every
 * dimension of the model for the source cells and keeps only rows whose money value is neither
 * null nor a Number. It then saves those rows with the six filtered dimensions fixed and the
 * process switched to the target. Nothing is written when no such row exists.
 */
package kd.fi.bcm.business.allinone.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.util.OlapCommandUtil;

/**
 * Text data of a merged organisation. Text cells do not sum up, so after the consolidated report
 * (IRpt) of the organisation is rebuilt from its children, its text cells are set back to the text
 * the organisation itself keeps under entity input (EIRpt) in its own currency.
 */
public class UnitOrgTextDataServiceHelper {

    private static final String SOURCE_PROCESS = "EIRpt";
    private static final String TARGET_PROCESS = "IRpt";

    private UnitOrgTextDataServiceHelper() {
    }

    public static void resetTextDataByNumber(Long modelId, String orgNumber, String scenario, String year, String period,
            String currency) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addMeasures(money);
        sql.addFilter(PresetConstant.SCENE_DIM, scenario);
        sql.addFilter(PresetConstant.FY_DIM, year);
        sql.addFilter(PresetConstant.PERIOD_DIM, period);
        sql.addFilter(PresetConstant.ENTITY_DIM, orgNumber);
        sql.addFilter(PresetConstant.CURRENCY_DIM, currency);
        sql.addFilter(PresetConstant.PROCESS_DIM, SOURCE_PROCESS);
        // Every model dimension is selected, the six filtered ones included, so each row carries
        // its full coordinates. The list is a copy, so removing the fixed dimensions below leaves
        // the source list untouched.
        List<String> dims = new ArrayList<>(QueryDimensionServiceHelper.getDimensionNums(modelId));
        sql.addSelectField(dims.toArray(new String[0]));
        MDResultSet set = OlapServiceHelper.queryData(sql);

        List<String> fixDims = Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
                PresetConstant.ENTITY_DIM, PresetConstant.CURRENCY_DIM, PresetConstant.PROCESS_DIM);
        // Only the remaining dimensions vary per cell. The fixed six, with the process set to
        // IRpt, come from addfixedDimension, so each cell key holds exactly these remaining
        // dimensions in this order.
        dims.removeAll(fixDims);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{money});
        info.addfixedDimension(new String[]{PresetConstant.SCENE_DIM, scenario});
        info.addfixedDimension(new String[]{PresetConstant.FY_DIM, year});
        info.addfixedDimension(new String[]{PresetConstant.PERIOD_DIM, period});
        info.addfixedDimension(new String[]{PresetConstant.ENTITY_DIM, orgNumber});
        info.addfixedDimension(new String[]{PresetConstant.CURRENCY_DIM, currency});
        info.addfixedDimension(new String[]{PresetConstant.PROCESS_DIM, TARGET_PROCESS});
        info.addDimensions(dims.toArray(new String[0]));
        CellSet cells = new CellSet(dims.toArray(new String[0]), new String[]{money});
        cells.setFromQuery(false);
        boolean any = false;
        while (set.next()) {
            Row row = set.getRow();
            Object value = row.getOriginalValue(money);
            // Numeric and empty values are skipped, so the CellSet holds only the text cells and
            // the numeric IRpt values are not part of the save.
            if (value == null || value instanceof Number) {
                continue;
            }
            String[] key = new String[dims.size()];
            // The key follows the order of dims, which is the order given both to addDimensions
            // and to the CellSet.
            for (int i = 0; i < dims.size(); i++) {
                key[i] = row.getString(dims.get(i));
            }
            cells.set(key, money, value);
            any = true;
        }
        // When the query found no text cell the save is skipped entirely, so an organisation
        // without text data costs only the query.
        if (any) {
            OlapCommandUtil.addSourceMeasure(modelNum, info, OlapSourceEnum.C1);
            OlapServiceHelper.saveData(info, cells, modelNum, true, true);
        }
    }
}
