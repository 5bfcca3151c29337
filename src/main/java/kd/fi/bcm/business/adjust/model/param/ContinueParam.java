/*
 * Turns a stored parameter record into rules that map a merge number and a source org code to the
 * org codes to use instead. The constructor reads each execorgset row into an item holding an
 * optional org scope, an optional scenario scope, an effective-period collection and a replacement
 * org code, and groups the items by merge number. getReplaceOrgCode filters one merge number's
 * items first by scenario and period, then by org, and caches each step in BcmThreadCache. When
 * the replace flag is off, the given org code comes back unchanged.
 */
package kd.fi.bcm.business.adjust.model.param;

import com.google.common.collect.HashMultimap;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.CollectionUtil;

public class ContinueParam {
    private long pkId;
    private boolean isrReplaceOrgCode;
    private String linkCreateType;//联动生成方式

    /**
     * Keyed by merge number, and one key can hold many items. ContinueItemParam does not override
     * equals, so every item the constructor builds is kept, even when two rows are identical.
     */
    private final HashMultimap<String, ContinueItemParam> replaceOrgMultimap = HashMultimap.create();

    /**
     * A null record leaves the flag false and the multimap empty. getReplaceOrgCode then returns
     * the given org code alone.
     */
    public ContinueParam(DynamicObject paramDyn) {

        if (paramDyn != null) {
            this.isrReplaceOrgCode = paramDyn.getBoolean("isreplaceorgcode");
            this.linkCreateType = paramDyn.getString("linkcreatetype");
            this.pkId=paramDyn.getLong("id");
            long modelId = paramDyn.getLong("model.id");

            // The Entity and Scenario dimensions are looked up once per record and reused for
            // every row's scope.
            Dimension entityDimension = SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Entity");
            Dimension sceneDimension = SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber("Scenario");
            for (DynamicObject childParamDyn : paramDyn.getDynamicObjectCollection("execorgset")) {
                ContinueItemParam itemParam = new ContinueItemParam();
                // An empty subscope leaves srcOrgScope null, and getReplaceOrgCode treats that as
                // matching every org. An empty scenarios list likewise leaves sceneScope null,
                // which matches every scenario.
                if (!CollectionUtil.isEmpty(childParamDyn.getDynamicObjectCollection("subscope"))) {
                    // 执行组织范围
                    DimensionVersionScope srcOrgScope = new DimensionVersionScope(modelId, entityDimension.getId());
                    for (DynamicObject scopeDyn : childParamDyn.getDynamicObjectCollection("subscope")) {
                        // Each scope row adds one member with its range code and an exception flag
                        // converted by ExceptEnum.getExcepByCode.
                        srcOrgScope.addSelectMemberRange(scopeDyn.getLong("member"), scopeDyn.getInt("range"),
                                ExceptEnum.getExcepByCode(scopeDyn.getString("except")));
                    }
                    itemParam.setSrcOrgScope(srcOrgScope);
                }

                if (!CollectionUtil.isEmpty(childParamDyn.getDynamicObjectCollection("scenarios"))) {
                    // 场景范围
                    DimensionVersionScope sceneScope = new DimensionVersionScope(modelId, sceneDimension.getId());
                    for (DynamicObject sub : childParamDyn.getDynamicObjectCollection("scenarios")) {
                        sceneScope.addSelectMemberRange(sub.getLong("scenariomeb.id"), sub.getInt("scenarioscope"),
                                ExceptEnum.getExcepByCode(sub.getString("isexcept")));
                    }
                    itemParam.setSceneScope(sceneScope);
                }

                itemParam.setEffective(childParamDyn.getDynamicObjectCollection("effective"));
                itemParam.setDetailNum(childParamDyn.getString("effectorg.number"));
                // Rows that share a merge number pile up under the same key.
                replaceOrgMultimap.put(childParamDyn.getString("merge.number"), itemParam);
            }
        }
    }

    public Set<String> getReplaceOrgCode(long modelId, long sceneId, long yearId, long periodId, String mergeNum, String orgCode) {
        if (isIsrReplaceOrgCode()) {
            // The first cache step is keyed by scene, year, period and merge number, but not by
            // modelId. It keeps the items whose scenario scope is absent or contains sceneId, and
            // for which ConvertDifferenceHandle.isApply accepts the year and period against the
            // item's effective rows and the model's year ids.
            Set<ContinueItemParam> itemParamList = (Set<ContinueItemParam>) BcmThreadCache.get("getReplaceOrgCode", sceneId, yearId, periodId,mergeNum, () -> {
                final List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
                return replaceOrgMultimap.get(mergeNum).stream().filter(itemParam -> (itemParam.getSceneScope() == null || itemParam.getSceneScope().containsId(null, sceneId))
                        && ConvertDifferenceHandle.isApply(yearId, periodId, itemParam.getEffective(), yearIdsList)).collect(LinkedHashSet::new, HashSet::add, AbstractCollection::addAll);
            });
            // The second cache step is keyed by the item set object and the org code. It returns
            // the detail codes of the items whose org scope is absent or contains orgCode.
            // Example: items A (no org scope, code "X") and B (scope containing "O1", code "Y")
            // give {X, Y} for "O1" and {X} for "O2". If no item matches, the result is an empty
            // set, not orgCode.
            return (Set<String>) BcmThreadCache.get(itemParamList, orgCode, () -> itemParamList.stream().filter(itemParam
                    -> itemParam.getSrcOrgScope() == null || itemParam.getSrcOrgScope().containsNum(null, orgCode))
                    .map(ContinueItemParam::getDetailNum).collect(LinkedHashSet::new, HashSet::add, AbstractCollection::addAll));
        } else {
            return Collections.singleton(orgCode);
        }
    }

    public boolean isIsrReplaceOrgCode() {
        return isrReplaceOrgCode;
    }

    public String getLinkCreateType() {
        return linkCreateType;
    }
    public long getPkId() {
        return pkId;
    }

    /**
     * One execorgset row: where a replacement applies and which org code it yields.
     */
    public static class ContinueItemParam {
        // 场景范围
        private DimensionVersionScope sceneScope;
        // 组织范围
        private DimensionVersionScope srcOrgScope;

        /**
         * The raw effective-period rows, passed unchanged to ConvertDifferenceHandle.isApply.
         */
        private DynamicObjectCollection effective;
        // 实际分录组织编码
        private String detailNum;

        public DimensionVersionScope getSceneScope() {
            return sceneScope;
        }

        public void setSceneScope(DimensionVersionScope sceneScope) {
            this.sceneScope = sceneScope;
        }

        public DimensionVersionScope getSrcOrgScope() {
            return srcOrgScope;
        }

        public void setSrcOrgScope(DimensionVersionScope srcOrgScope) {
            this.srcOrgScope = srcOrgScope;
        }

        public String getDetailNum() {
            return detailNum;
        }

        public void setDetailNum(String detailNum) {
            this.detailNum = detailNum;
        }
        public DynamicObjectCollection getEffective() {
            return effective;
        }

        public void setEffective(DynamicObjectCollection effective) {
            this.effective = effective;
        }
    }
}
