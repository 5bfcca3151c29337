/*
 * Clears data for an extended model by deleting rows from the extend data entity instead of
 * clearing the default model's OLAP data. The context step first runs the base initialisation,
 * which parses the ranges. It then resolves the extend data entity, the extended model number and
 * the model show number from the business model id, and loads the map from user-defined dimensions
 * to their fields. For each member range it is given, the clear step adds one filter condition per
 * dimension to a filter on model and data model, then deletes in a single call.
 */
package kd.fi.bcm.business.integrationnew.cleardata;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.common.cache.MemberReader;

public class ExtIntegrationClear extends IntegrationClear {

    private String extendDataEntity;

    private String extendsModelNumber;

    private Map<String, String> userDefDim2Mapped;

    public ExtIntegrationClear(CleanDataContext commonContext) {
        super(commonContext);
    }

    /**
     * The base initialisation must run first, because it sets the model number and parses the
     * ranges; the extended fields are set only when the business model id is neither null nor
     * zero.
     */
    @Override
    protected void initContext() {
        super.initContext();
        Long bizModelId = context.getBizModelId();
        if (bizModelId != null && bizModelId != 0L) {
            ExtendsModel extendsModel = new ExtendsModel(bizModelId);
            this.extendDataEntity = ExtDataServiceHelper.getExtendDataEntity(extendsModel.getExtendsGroupType());
            this.extendsModelNumber = extendsModel.getNumber();
            this.modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        }
        // User-defined dimension numbers map to the column names used in the delete filter; a
        // dimension missing from this map falls back to its lower-cased number.
        this.userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(getModelId(), false);
    }

    @Override
    protected void clearModelData(Map<String, Set<String>> rangeMembers) {
        QFilter qf = new QFilter("modelnumber", "=", modelShowNumber);
        qf.and("datamodel", "=", extendsModelNumber);
        // A dimension with a null member set adds no condition, so it does not narrow the delete.
        rangeMembers.forEach((dimNum, dimNumberSets) -> {
            if (dimNumberSets == null) {
                return;
            }
            // For example, the set {EIRpt, ADJ} becomes {ADJ, IRpt}, because the EIRpt process
            // member is stored under the internal IRpt node.
            if ("Process".equals(dimNum)
                    && dimNumberSets.contains("EIRpt")) {//外部多级存储过程算到内部节点
                Set<String> _dimNumberSets = dimNumberSets.stream().filter(number -> !"EIRpt".equals(number)).collect(Collectors.toSet());
                _dimNumberSets.add("IRpt");
                dimNumberSets = _dimNumberSets;
            }
            String dimField = null;
            if (this.userDefDim2Mapped != null
                    && (dimField = this.userDefDim2Mapped.get(dimNum)) != null) {
                qf.and(dimField, "in", dimNumberSets);
            } else {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH), "in", dimNumberSets);
            }
            // For the Entity dimension, the same members are also matched on the org column, so
            // the main and extended organisation fields are both limited.
            if ("Entity".equals(dimNum)) {
                //清除扩展模型时，扩展组织维度同时取主维度
                qf.and("org", "in", dimNumberSets);
            }
        });
        // Every row of the extend data entity that matches all of the collected conditions is
        // deleted in one call.
        DeleteServiceHelper.delete(this.extendDataEntity, new QFilter[]{qf});
    }

    @Override
    protected String getExtModelNumber() {
        return this.extendsModelNumber;
    }
}
