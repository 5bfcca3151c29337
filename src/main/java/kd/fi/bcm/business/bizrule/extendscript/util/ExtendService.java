/*
 * Gives business rules access to extension data models. A model is looked up by number within a
 * model. A query command is built from it and sent to ExtDataServiceHelper, which returns either
 * an ExtendResultSet or a DataSet. Both query paths go through getQueryCommand, so the selected
 * columns, dimension filters and fixed dimensions are decided in one place. modelDims supplies the
 * model's dimension numbers in entry order to both checkDim and getQueryCommand. Each call to
 * modelDims builds a new set, so both callers can add or remove entries without affecting each
 * other.
 */
package kd.fi.bcm.business.bizrule.extendscript.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.extendscript.QueryCommand;
import kd.fi.bcm.business.bizrule.extendscript.SaveCommand;
import kd.fi.bcm.business.bizrule.extendscript.extendmodel.ExtendResultSet;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.computing.datasource.IOutline;

/**
 * 业务规则访问拓展数据模型：查找模型、构建查询命令、查询与删除。
 */
public class ExtendService {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private ExtendService() {
    }

    /**
     * 按编码查找体系下的拓展数据模型，不存在时返回null。
     */
    public static ExtendsModel existExtendModel(String dataModelNum, String modelNum) {
        // If either number is missing, no lookup is made, and the caller gets the same null as for
        // a model that does not exist.
        if (dataModelNum == null || modelNum == null) {
            return null;
        }
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        // The model number is matched together with the parent model id, so equal numbers in
        // different models do not collide.
        QFilter qf = new QFilter("number", "=", dataModelNum).and(new QFilter("model", "=", modelId));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qf.toArray());
        // Only the id is queried, and the ExtendsModel is built from that id.
        return dy == null ? null : new ExtendsModel(dy.getLong("id"));
    }

    /**
     * 返回查询中指定、但拓展模型与上下文都没有的第一个维度编码；全部存在时返回空串。
     */
    public static String checkDim(ExtendsModel extendsModel, Collection<String> dims) {
        Set<String> own = modelDims(extendsModel);
        // Context dimensions and the audit trail count as present whether or not the model defines
        // them, so a query that names them never fails the check.
        Arrays.stream(ParamConstant.CONTEXT_DIMENSIONS_ENUM).forEach(d -> own.add(d.getNumber()));
        own.add(DimTypesEnum.AUDITTRIAL.getNumber());
        // Dimensions are checked in the caller's iteration order. For example, for dims [Account,
        // X, Y] where X and Y are both missing, the method returns X.
        for (String dim : dims) {
            if (!own.contains(dim)) {
                return dim;
            }
        }
        return "";
    }

    /**
     * 构建查询命令：查询列为模型的维度字段、组织、审计线索，再加全部拓展字段；其余上下文维度作为保存时的固定维度。
     */
    public static QueryCommand getQueryCommand(ExtendsModel extendsModel, Map<String, String[]> dimNumMap,
                                               Map<String, String> dimQcpMap, IOutline outline, QFilter qf) {
        QueryCommand queryCommand = new QueryCommand(extendsModel.getModelShowNumber(), extendsModel.getExtendsGroupNumber(),
                extendsModel.getNumber(), outline, dimQcpMap, qf);
        // Every entry of dimNumMap becomes a dimension filter, including context dimensions that
        // may later also become fixed dimensions.
        dimNumMap.forEach(queryCommand::addDimFilter);

        Set<String> dimSelects = modelDims(extendsModel);
        // Context dimensions and the audit trail are removed from the model's own dimensions. The
        // set then keeps only the model's other dimensions, in entry order, before entity and the
        // audit trail are appended.
        Arrays.stream(ParamConstant.CONTEXT_DIMENSIONS_ENUM).forEach(d -> dimSelects.remove(d.getNumber()));
        dimSelects.remove(DimTypesEnum.AUDITTRIAL.getNumber());
        // Entity is added after the remaining model dimensions, unless it is already among them.
        dimSelects.add(DimTypesEnum.ENTITY.getNumber());
        // 审计线索放在最后，保存时按行的最后一个值取审计线索
        dimSelects.add(DimTypesEnum.AUDITTRIAL.getNumber());
        queryCommand.setDimselects(dimSelects.toArray(new String[0]));
        // Extension field columns follow the order of the model's ext field entries.
        List<String> extSelects = new ArrayList<>(extendsModel.getExtFieldEntry().size());
        for (ExtFieldEntry entry : extendsModel.getExtFieldEntry()) {
            extSelects.add(entry.getExtField().getNumber());
        }
        queryCommand.setExtselects(extSelects.toArray(new String[0]));

        // A context dimension becomes fixed only when it is not selected and the filter gives
        // exactly one non-null member. For example, Year -> ["Y1"] is fixed, while Period ->
        // ["P1","P2"] or Period -> [null] is not.
        for (DimTypesEnum ctxDim : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
            String dim = ctxDim.getNumber();
            String[] members = dimNumMap.get(dim);
            if (!dimSelects.contains(dim) && members != null && members.length == 1 && members[0] != null) {
                queryCommand.getFixDims().put(dim, members[0]);
            }
        }
        // Called last, after selects, filters and fixed dimensions are all set on the command.
        BizRuleUtil.updateQueryCommandNeedSum(queryCommand);
        return queryCommand;
    }

    /**
     * Builds the same command as getQueryCommand and keeps it, together with the model, alongside
     * the raw result set.
     */
    public static ExtendResultSet queryData(ExtendsModel extendsModel, Map<String, String[]> dimNumMap,
                                            Map<String, String> dimQcpMap, IOutline outline, QFilter qf) {
        QueryCommand queryCommand = getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, qf);
        EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
        return new ExtendResultSet(queryCommand, extendsModel, edResultSet);
    }

    /**
     * Uses the same command as queryData, but returns the platform DataSet directly without
     * wrapping it.
     */
    public static DataSet queryDataSet(ExtendsModel extendsModel, Map<String, String[]> dimNumMap,
                                       Map<String, String> dimQcpMap, IOutline outline, QFilter qf) {
        QueryCommand queryCommand = getQueryCommand(extendsModel, dimNumMap, dimQcpMap, outline, qf);
        return ExtDataServiceHelper.queryDataset(queryCommand);
    }

    /**
     * Passes a new list built from pkIds, so the caller's own list object is not the one handed to
     * the helper.
     */
    public static int deleteDataBySaveInfo(List<Long> pkIds, SaveCommand saveCommand) {
        return ExtDataServiceHelper.deleteDataBySaveInfo(new ArrayList<>(pkIds), saveCommand);
    }

    /**
     * The LinkedHashSet keeps entry order and drops duplicate dimension numbers; a fresh mutable
     * set is returned on every call.
     */
    private static Set<String> modelDims(ExtendsModel extendsModel) {
        return extendsModel.getDimFieldEntry().stream().map(DimFieldEntry::getDimension)
                .map(d -> d.getNumber()).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
