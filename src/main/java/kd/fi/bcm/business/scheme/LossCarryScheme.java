/*
 * Models one loss carry-forward scheme of a model: the dimensions it keeps, the member scopes
 * chosen for each, and the Entity and Scenario scopes it applies to. getLossCarryDimCtx builds a
 * per-thread dimension context that drops system dimensions except those in lossSchemeSysDim and
 * applyDims, and getDimensions further leaves out the apply dimensions. The DynamicObject
 * constructor reads model, order and open flag, captures each kept dimension's target object, then
 * groups the annualaccountbefore rows by dimension into DimensionScope objects. toDy writes all of
 * this back into a new bcm_annualaccount object.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LossCarryScheme extends AbstractScheme implements Serializable {
    /**
     * System dimension numbers kept in the scheme context, filled once by the static block.
     */
    protected final static List<String> lossSchemeSysDim = new ArrayList<>(3);
    private DimensionScope applyEntityScope;
    private DimensionScope applySceneScope;
    private boolean isOpen = true;
    /**
     * Dimensions that decide where a scheme applies; they stay in the context but are left out of
     * getDimensions and are held as applyEntityScope and applySceneScope.
     */
    public static List<String> applyDims = null;
    /**
     * Target object per kept dimension, read from its mapped field; its key set also decides which
     * dimensions initSchemeDetails builds scopes for.
     */
    private Map<Dimension, DynamicObject> afterDimenSopeInfo;
    private int rowIndex = -1;
    private boolean isRepeat = Boolean.FALSE; //是否与其它方案重合

    static {
        // 方案中保留的系统维度
        lossSchemeSysDim.add("Account");
        lossSchemeSysDim.add("MultiGAAP");
        lossSchemeSysDim.add("ChangeType");
        lossSchemeSysDim.add("InternalCompany");
        lossSchemeSysDim.add("MyCompany");
        lossSchemeSysDim.add("DataSort");
        lossSchemeSysDim.add("AuditTrail");
        applyDims = Arrays.asList("Entity", "Scenario");
    }

    public static SchemeContext getLossCarryDimCtx(Long modelId) {
        // Cached in ThreadCache under a key per model id, so later calls in the same thread for
        // the same model reuse the context built.
        return (SchemeContext) ThreadCache.get("LossCarrySchemeCtx" + modelId, () -> {
            SchemeContext ctx = new SchemeContext(modelId);
            ctx.removeIf(dim -> {
                // 去掉系统维度
                return dim.isIssys() && !(lossSchemeSysDim.contains(dim.getNumber()) || applyDims.contains(dim.getNumber()));
            });
            return ctx;
        });
    }

    /**
     * Kept dimensions without Entity and Scenario; these are the ones that get a target object and
     * a DimensionScope each.
     */
    public static List<Dimension> getDimensions(Long modelId) {
        List<Dimension> dimensions = getLossCarryDimCtx(modelId).getDimensions();
        return dimensions.stream().filter(d -> !applyDims.contains(d.getNumber())).collect(Collectors.toList());
    }

    /**
     * Created on first use so callers and the loader can add to it.
     */
    public Map<Dimension, DynamicObject> getAfterDimenSopeInfo() {
        if (null == afterDimenSopeInfo) {
            afterDimenSopeInfo = new HashMap<>();
        }
        return afterDimenSopeInfo;
    }

    /**
     * The no-arg initSchemeDetails passes null, so this scheme starts with no scopes and no apply
     * scopes.
     */
    public LossCarryScheme(long modelid) {
        super(Long.valueOf(modelid), null, null, Boolean.valueOf(false), null);
        initSchemeDetails();
    }

    private void initSchemeDetails() {
        this.initSchemeDetails(null);
    }

    public LossCarryScheme(DynamicObject scheme) {
        super(0L, null, null, false, null);

        // The model must be set before initSchemeDetailsByData, since that step looks up the
        // dimensions by getModel().
        setModel(transformDimid(scheme, "model"));
        setSeq(scheme.getInt("dseq"));
        setOpen(scheme.getBoolean("isopen"));
        initSchemeDetailsByData(scheme, scheme.getDynamicObjectCollection("annualaccountbefore"));
    }

    private void initSchemeDetailsByData(DynamicObject scheme, DynamicObjectCollection schemedetailDys) {
        // Target objects are filled before initSchemeDetails runs, because their keys choose which
        // dimensions get scopes.
        for (Dimension dim : getDimensions(getModel())) {
            getAfterDimenSopeInfo().put(dim, scheme.getDynamicObject(dim.getFieldmapped()));
        }
        this.initSchemeDetails(schemedetailDys);
    }

    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        if (schemedetailDys != null && !schemedetailDys.isEmpty()) {
            Map<Dimension, DimensionScope> schemedetails = new HashMap<>();
            Map<Long, List<DynamicObject>> annacc = schemedetailDys.stream()
                    .collect(Collectors.groupingBy(rowData -> rowData.getLong("dimension.id")));

            // 处理维度成员
            getAfterDimenSopeInfo().keySet().forEach(dim -> {
                List<DynamicObject> dimscopes = annacc.get(dim.getId());
                DimensionScope dimensionScope = null;
                if (dimscopes != null && !dimscopes.isEmpty()) {
                    dimensionScope = new DimensionScope(Long.toString(getModel()), dim, dimscopes);
                }
                schemedetails.put(dim, dimensionScope);
            });
            this.setSchemeDetails(schemedetails);

            // 处理应用类
            applyDims.forEach(dimNum-> {
                // Searched in the full context, since getDimensions leaves the apply dimensions
                // out.
                Optional<Dimension> dimensionOptional = getLossCarryDimCtx(getModel()).getDimensions().stream().filter(e -> e.getNumber().equals(dimNum)).findFirst();
                dimensionOptional.ifPresent(dim->{
                    List<DynamicObject> dimscopes = annacc.get(dim.getId());
                    DimensionScope dimensionScope = null;
                    if (dimscopes != null && !dimscopes.isEmpty()) {
                        dimensionScope = new DimensionScope(Long.toString(getModel()), dim, dimscopes);
                    }
                    if ("Entity".equals(dim.getNumber())) {
                        applyEntityScope = dimensionScope;
                    } else if ("Scenario".equals(dim.getNumber())) {
                        applySceneScope = dimensionScope;
                    }
                });
            });
        }
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
        annaccount.set("model", getModel());
        annaccount.set("dseq", getSeq());
        annaccount.set("isopen", isOpen());

        getAfterDimenSopeInfo().forEach((dim,dy)-> annaccount.set(dim.getFieldmapped(), dy));

        DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
        this.getSchemeDetails().forEach((dim, ds) -> {
            if (ds != null) {
                ((DimensionScope) ds).getDys(annualaccount);
            }
        });
        if (getApplySceneScope() != null) {
            getApplySceneScope().getDys(annualaccount);
        }
        if (getApplyEntityScope() != null) {
            getApplyEntityScope().getDys(annualaccount);
        }

        return annaccount;
    }


    public boolean isOpen() {
        return this.isOpen;
    }

    public final void setOpen(boolean open) {
        this.isOpen = open;
    }


    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }

    public DimensionScope getApplyEntityScope() {
        return applyEntityScope;
    }

    public DimensionScope getApplySceneScope() {
        return applySceneScope;
    }

    public void setApplyEntityScope(DimensionScope applyEntityScope) {
        this.applyEntityScope = applyEntityScope;
    }

    public void setApplySceneScope(DimensionScope applySceneScope) {
        this.applySceneScope = applySceneScope;
    }
}
