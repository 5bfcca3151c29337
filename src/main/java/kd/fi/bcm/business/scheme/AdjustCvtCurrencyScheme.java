/*
 * Translation-adjustment scheme read from a scheme DynamicObject. initScheme parses the
 * comma-separated business types and the entry rows into a business-type list, an Entity member
 * scope and a set of currency member ids. ishit tests an org and a business type against these. It
 * resolves the model number and the Entity dimension through a SchemeContext that is cached per
 * thread and per model. The org scope is built lazily on first use.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 折算调整方案
 *
 */
public class AdjustCvtCurrencyScheme extends AbstractScheme implements Serializable {

    /**时间、情景、流水不在此过滤*/
    private List<String> bustypeList;

    /**
     * Null until getDimensionScope first builds it from the model's Entity dimension.
     */
    private DimensionScope orgScope;

    /**
     * Currency member ids taken from "Currency" entry rows; duplicates collapse in the set.
     */
    private Set<Long> curIds = new HashSet<>(5);

    public AdjustCvtCurrencyScheme(Long model){
        // Only the model matters here: number, name and scheme type are empty and issys is false.
        super(model, "", "", false, "");
    }

    public AdjustCvtCurrencyScheme(DynamicObject scheme){
        this(scheme.getLong("model.id"));
        initScheme(scheme);
    }

    /**
     * 初始化折算调整方案
     * @param scheme
     */
    private void initScheme(DynamicObject scheme) {
        String value = (String) scheme.get("businesstype");
        if (!StringUtils.isBlank(value)) {
            // Arrays.asList gives a fixed-size list; for example "1,3" becomes ["1","3"], later
            // compared with BusinessTypeEnum index strings in ishit.
            bustypeList = Arrays.asList(value.split(","));
        }

        DynamicObjectCollection entryCol = scheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject detail : entryCol) {
            // A switch on a null String throws NullPointerException, so every entry row needs
            // dimensionnum; numbers other than Entity and Currency are ignored.
            switch (detail.getString("dimensionnum")) {
                case "Entity":
                    // Adds the member id with its scope code to the Entity scope, which this call
                    // creates on first use.
                    this.getDimensionScope().addDimeMemRange(detail.getLong("memberid"), detail.getInt("scope"));
                    break;
                case "Currency":
                    curIds.add(detail.getLong("memberid"));
                    break;
                default:
            }
        }
    }

    /**
     * 页面点击调整自动命中方案
     * @param orgId
     * @param businessType
     */
    public boolean ishit(long orgId, String businessType) {
        /** 未设置业务类型直接不命中*/
        if (CollectionUtil.isEmpty(bustypeList)) {
            return false;
        }
        // The business type is converted to its enum index because bustypeList stores indexes, not
        // names.
        String busIndex = BusinessTypeEnum.searchByName(businessType).getIndex();
        String modelNum = getAdjCvtCurDimCtx(getModel()).getModelNumber();
        // Finds the org's tree node by id in the thread cache, so ishit can compare by member
        // number.
        IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", orgId);
        // Both must hold: the type index must be listed and the org number must fall inside the
        // Entity scope.
        return bustypeList.contains(busIndex) && getDimensionScope().contains(orgNode.getNumber());
    }

    public Set<Long> getCurIds() {
        return curIds;
    }


    private DimensionScope getDimensionScope() {
        if (orgScope == null) {
            Dimension dim = getAdjCvtCurDimCtx(getModel()).getDimensionByNumber("Entity");
            // The scope is keyed by the model id as a string together with the Entity Dimension.
            orgScope = new DimensionScope(getModel() + "", dim);
        }
        return orgScope;
    }

    /**
     * The supplier runs only when the thread cache holds nothing under the key
     * "AdjustCvtCurrencyScheme" followed by the model id.
     */
    public static SchemeContext getAdjCvtCurDimCtx(Long modelId) {
        return (SchemeContext) ThreadCache.get("AdjustCvtCurrencyScheme" + modelId, () -> {
            return new SchemeContext(modelId);
        });
    }

    /**
     * Left empty; details are filled by initScheme from the entry rows instead.
     */
    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {

    }

    @Override
    public DynamicObject toDy(SchemeContext dimCtx) {
        // Returns null, so toDy() on this scheme also yields null.
        return null;
    }
}
