/*
 * Blocks template operations the current user has no rights for. Each template model in the
 * checked list is checked in this order: the template itself, its catalog, its common dimension
 * members, then each entry row's spread dimension members. The first three stages report only
 * their first failure and skip the rest of that template. The row stage keeps going and queues one
 * message per row listing every denied member. The permSign flag decides whether read-only access
 * counts as denial, both in the id lists and in isNoPerm, and picks the matching wording.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AbstractValidator;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 校验用户对模板、模板分类及维度成员的权限
 */
public class CommonCheckDimMemberPermValidator extends AbstractValidator<List<CommonAdjustTemplateModel>> {

    /**
     * True by default, and left true by the no-argument and set-taking constructors; while true,
     * read-only access blocks an operation just like no access.
     */
    private boolean permSign = Boolean.TRUE;

    /**
     * Dimension numbers whose members are never permission-checked; validate adds Entity,
     * Scenario, Year, Period and MyCompany to whatever a caller supplied, and being a set,
     * repeated runs add nothing new.
     */
    private Set<String> specicalNoCheckDimSet = new HashSet<>(16);

    public CommonCheckDimMemberPermValidator(){}

    public CommonCheckDimMemberPermValidator(boolean permSign){
        this.permSign = permSign;
    }

    /**
     * Copies the caller's dimension numbers into the skip set; a null set is ignored and permSign
     * keeps its default of true.
     */
    public CommonCheckDimMemberPermValidator(Set<String> noCheckDimSet){
        if (noCheckDimSet !=null){
            specicalNoCheckDimSet.addAll(noCheckDimSet);
        }
    }

    @Override
    public void validate() {
        // If the current model appears in the list MemberPermHelper returns for this user, no
        // check runs and no message is added.
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this._ctx().getModelId());
        if (modelManage)return;
        // Both multimaps hold template or catalog ids under a PermEnum value turned into a string;
        // Guava's get returns an empty list for a missing key, so the contains calls below need no
        // null guard.
        ArrayListMultimap<String,Long> templatePermClassMap = PermClassEntityHelper.getPermissionMap("bcm_papertmpl_process", String.valueOf(this._ctx().getModelId()), RequestContext.getOrCreate().getUserId());
        ArrayListMultimap<String,Long> catalogPermClassMap = PermClassEntityHelper.getPermissionMap("bcm_papertemplatecatalog", String.valueOf(this._ctx().getModelId()), RequestContext.getOrCreate().getUserId());

        List<Long> templateNoPermList = templatePermClassMap.get(PermEnum.NOPERM.getValue()+"");
        List<Long> templateReadOnlyPermList = templatePermClassMap.get(PermEnum.READONLY.getValue()+"");
        List<Long> catalogNoPermList = catalogPermClassMap.get(PermEnum.NOPERM.getValue()+"");
        List<Long> catalogReadOnlyPermList = catalogPermClassMap.get(PermEnum.READONLY.getValue()+"");

        specicalNoCheckDimSet.add("Entity");
        specicalNoCheckDimSet.add("Scenario");
        specicalNoCheckDimSet.add("Year");
        specicalNoCheckDimSet.add("Period");
        specicalNoCheckDimSet.add("MyCompany");
        for (CommonAdjustTemplateModel tmpl : this.getCheckData()){
            // Turned false when a common dimension member is denied, so the row-level spread
            // checks are skipped for this template.
            boolean comPerm = true;
            //模板无权限
            if (templateNoPermList.contains(tmpl.getId()) || (permSign && templateReadOnlyPermList.contains(tmpl.getId()))){
                // Read-only ids block only when permSign is true; a denied template or catalog
                // ends that template's checks via continue.
                this.addMessage(tmpl.getId(), String.format(ResManager.loadKDString("模板%1$s权限类%2$s，无法进行操作。","CommonCheckDimMemberPermValidator_1","fi-bcm-business"),tmpl.getNumber(),getPermMsg()), ErrorLevel.Error);
                continue;
            }
            //模板分类无权限
            if (catalogNoPermList.contains(tmpl.getTemplateCatalog().getId()) || (permSign && catalogReadOnlyPermList.contains(tmpl.getTemplateCatalog().getId()))){
                this.addMessage(tmpl.getId(), String.format(ResManager.loadKDString("模板分类%1$s权限类%2$s，无法进行操作。","CommonCheckDimMemberPermValidator_2","fi-bcm-business"),tmpl.getTemplateCatalog().getNumber(),getPermMsg()), ErrorLevel.Error);
                continue;
            }
            //模板通用维度校验
            for (CommDimensionEntry com : tmpl.getCommDimensionEntries()) {
                String dimNum = com.getDimension().getNumber();
                // Entries with no member and dimensions in the skip set are passed over; a member
                // no longer found in the model cache is passed over too, not reported.
                if (com.getMember() != null && !specicalNoCheckDimSet.contains(dimNum)) {
                    long memId = com.getMember().getId();
                    IDNumberTreeNode memberById = BcmThreadCache.findNodeById(this._ctx().getModelNum(), dimNum, memId);
                    if (memberById != IDNumberTreeNode.NotFoundTreeNode && this.isNoPerm(memberById.getDimId(), memId)) {
                        this.addMessage(tmpl.getId(), String.format(ResManager.loadKDString("通用维“%1$s”维度成员“%2$s %3$s”%4$s，无法进行操作。", "CommonCheckDimMemberPermValidator_3", "fi-bcm-business"), com.getDimension().getName(), memberById.getNumber(), memberById.getName(), getPermMsg()), ErrorLevel.Error);
                        comPerm = false;
                        // Only the first denied common member is reported; break leaves the loop
                        // and comPerm then skips the spread checks.
                        break;
                    }
                }
            }
            if (!comPerm)continue;
            //模板分录扩展维校验
            List<SpreadDimensionEntry> spreadDims = tmpl.getSpreadDimensionEntries();
            // Holds one row's denied spread members at a time; it is cleared after each row's
            // message so rows never inherit earlier denials.
            Set<String> noPermSet = new HashSet<>(spreadDims.size());
            for (CommonTemplateEntry entry : tmpl.getEntries()){
                for (SpreadDimensionEntry spr : spreadDims){
                    String spreadDimNum = spr.getDimension().getNumber();
                    if (specicalNoCheckDimSet.contains(spreadDimNum))continue;
                    IDNumberTreeNode memberById = BcmThreadCache.findNodeById(this._ctx().getModelNum(), spreadDimNum, LongUtil.toLong(entry.getRowData().get(spreadDimNum)));
                    if (memberById == IDNumberTreeNode.NotFoundTreeNode)continue;
                    if (this.isNoPerm(spr.getDimension().getId(),memberById.getId())){
                        // A member numbered 1001 in a dimension named Account is recorded as
                        // [Account[1001]]; repeats within one row collapse.
                        noPermSet.add("["+spr.getDimension().getName()+"["+memberById.getNumber()+"]]");
                    }
                }
                if (CollectionUtils.isNotEmpty(noPermSet)) {
                    // Row findings are queued through addTempLogCache with the row prefix, unlike
                    // the template, catalog and common-dimension failures, which use addMessage.
                    addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(entry.getRow(), String.format(ResManager.loadKDString("以下维度“%1$s”%2$s，不能进行操作。","CommonCheckDimMemberPermValidator_4","fi-bcm-business"), noPermSet,getPermMsg())));
                    noPermSet.clear();
                }
            }
        }
    }

    private boolean isNoPerm(long dimId,long membId){
        // With permSign true, anything short of write permission is a denial; otherwise only an
        // explicit no-permission result is.
        return this.permSign ? !PermissionServiceImpl.getInstance(this._ctx().getModelId()).hasWritePerm(dimId,membId) : PermissionServiceImpl.getInstance(this._ctx().getModelId()).hasNoPerm(dimId,membId);
    }

    private String getPermMsg(){
        // Wording follows the same rule as isNoPerm: read-only is named only when permSign is
        // true.
        return permSign ? ResManager.loadKDString("无权或者只读","CommonCheckDimMemberPermValidator_5","fi-bcm-business") : ResManager.loadKDString("无权","CommonCheckDimMemberPermValidator_6","fi-bcm-business");
    }

    @Override
    protected String getValidatorKey() {
        // Uses the runtime class name, so each subclass gets its own key.
        return this.getClass().getName();
    }
}
