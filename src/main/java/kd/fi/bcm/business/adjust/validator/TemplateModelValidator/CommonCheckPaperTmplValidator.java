/*
 * Checks that each adjustment template's dimension members still exist and are usable before an
 * operation runs. Common dimensions other than Year, Scenario, Period and Entity must all have a
 * cached member, or the whole template is rejected. Each row then gets a map from dimension number
 * to member id, common values first and row spread values after, and the chained check methods run
 * on it. Each check method logs its first problem and returns false, which stops the chain for
 * that row. Row problems go to the temp log cache, and at the end each cached id's text becomes
 * one error message.
 */
package kd.fi.bcm.business.adjust.validator.TemplateModelValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;

public class CommonCheckPaperTmplValidator extends AbstractValidator<List<CommonAdjustTemplateModel>> {
    @Override
    public void validate() {
        for (CommonAdjustTemplateModel tmpl : this.getCheckData()){
            //校验通用维成员存在性
            Set<String> comEtyDimSet = new HashSet<>(16);
            // peek records dimensions whose member is null or missing from the cache while the
            // stream collects number-to-id pairs; a null member maps to 0, and for a repeated
            // dimension number the first id is kept.
            Map<String,Long> comDimMap = tmpl.getCommDimensionEntries().stream().filter(com -> !"Year".equals(com.getDimension().getNumber())
                    &&!"Scenario".equals(com.getDimension().getNumber())
                    &&!"Period".equals(com.getDimension().getNumber())
                    &&!"Entity".equals(com.getDimension().getNumber())).peek(com ->{
                if (com.getMember()==null || BcmThreadCache.findNodeById(this._ctx().getModelNum(),com.getDimension().getNumber(),com.getMember().getId()) == IDNumberTreeNode.NotFoundTreeNode){
                    comEtyDimSet.add(com.getDimension().getName());
                }
            }).collect(Collectors.toMap(com -> com.getDimension().getNumber(), p -> p.getMember()==null?0L:p.getMember().getId(),(v1,v2) -> v1));
            // Any missing common member rejects the template outright, and its rows are not
            // checked.
            if (!comEtyDimSet.isEmpty()) {
                this.addMessage(tmpl.getId(), String.format(ResManager.loadKDString("通用维%s成员为空或者成员已被删除，请检查。","CommonCheckPaperTmplValidator_1","fi-bcm-business"), comEtyDimSet), ErrorLevel.Error);
                continue;
            }

            Set<String> sprEtyDimSet = new HashSet<>(16);
            // Counts balance lines per group number across all rows of this template, so the
            // one-per-group limit is template-wide.
            Map<String,AtomicInteger> indexMap = new HashMap<>(16);
            SchemeContext schemeContext = SchemeContext.getInstanceThreadCahce(this._ctx().getModelId());
            for (CommonTemplateEntry entry : tmpl.getEntries()){
                // floatscope is a comma-separated list of spread dimension numbers, so "A,B" gives
                // the set {A, B}; a null value leaves the set empty.
                String floatScope = (String) entry.getRowData().get("floatscope");
                Set<String> floatScopeSet = new HashSet<>(16);
                if (floatScope != null) {
                    floatScopeSet.addAll(Arrays.asList(floatScope.split(",")));
                }
                // Each row starts from its own copy of the common values, so one row's spread
                // values never leak into the next.
                Map<String,Long> dimMemMap = new HashMap<>(comDimMap);
                for (SpreadDimensionEntry spreadDim : tmpl.getSpreadDimensionEntries()){
                    if ("Year".equals(spreadDim.getDimension().getNumber())
                    || "Scenario".equals(spreadDim.getDimension().getNumber())
                    || "Period".equals(spreadDim.getDimension().getNumber())
                    || "Entity".equals(spreadDim.getDimension().getNumber()))continue;
                    // A floated dimension is satisfied by its float-scope entry instead of a row
                    // member and is not put into dimMemMap, so the later checks never see it.
                    if (floatScopeSet.contains(spreadDim.getDimension().getNumber()) && entry.getDimFloatScopePackage() != null){
                        if (entry.getDimFloatScopePackage().getFloatScopeByDimNum(schemeContext.getDimensionByNumber(spreadDim.getDimension().getNumber())) == null){
                            sprEtyDimSet.add(spreadDim.getDimension().getName());
                        }
                        continue;
                    }
                    IDNumberTreeNode memNode = BcmThreadCache.findNodeById(this._ctx().getModelNum(),spreadDim.getDimension().getNumber(),LongUtil.toLong(entry.getRowData().get(spreadDim.getDimension().getNumber())));
                    if (memNode == IDNumberTreeNode.NotFoundTreeNode){
                        sprEtyDimSet.add(spreadDim.getDimension().getName());
                        // putIfAbsent here and computeIfAbsent below both let a common value win
                        // over the row's own member for the same dimension number.
                        dimMemMap.putIfAbsent(spreadDim.getDimension().getNumber(),0L);
                    }
                    else{
                        dimMemMap.computeIfAbsent(spreadDim.getDimension().getNumber(),a ->memNode.getId());
                    }
                }
                // sprEtyDimSet lives outside the row loop but is emptied after each report, so
                // each message lists only that row's dimensions.
                if(!sprEtyDimSet.isEmpty()){
                    this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(entry.getRow(), String.format(ResManager.loadKDString("以下维度%s成员为空或者成员已被删除，请检查。","CommonCheckPaperTmplValidator_2","fi-bcm-business"), sprEtyDimSet)));
                    sprEtyDimSet.clear();
                }else{
                    //校验分组内平衡数的数量
                    if (entry.isBalanceLine()){
                        // Rows without a group number all fall under the localized word for empty
                        // and share one count.
                        String groupNum = Optional.ofNullable(entry.getRowData().get("groupnum")).orElseGet(() -> ResManager.loadKDString("空","CommonCheckPaperTmplValidator_3","fi-bcm-business")).toString();
                        // getAndIncrement returns the previous count: if rows 3 and 7 are balance
                        // lines in group G, row 3 sees 0 and passes, while row 7 sees 1, is logged
                        // and skips the remaining checks.
                        if (indexMap.computeIfAbsent(groupNum,adjust ->new AtomicInteger()).getAndIncrement()>0){
                            this.addTempLogCache(tmpl.getId(),AdjustOperationHelper.packRowPfix(entry.getRow(), String.format(ResManager.loadKDString("分组%s只能出现一个平衡数。","CommonCheckPaperTmplValidator_4","fi-bcm-business"), groupNum)));
                            continue;
                        }
                    }
                    //校验维度标签、科目类型、系统变量、是否为明细成员、计算科目
                    Long accId = dimMemMap.get("Account");
                    // The && chain short-circuits, so the checks run in this order and stop at the
                    // first one that logs a problem.
                    boolean i = this.checkDimLabel(tmpl,entry.getRow(),dimMemMap) && this.checkAccountType(tmpl,entry.getRow(),accId)
                            && this.checkMycompanyVar(tmpl,entry.getRow(),dimMemMap) && this.checkDimMemIsLeaf(tmpl,entry.getRow(),dimMemMap) &&
                            this.checkAccountCalc(tmpl,entry.getRow(),accId);
                }
            }
        }
        // Flushes each queued id's collected text as a single error, then empties the cache.
        this.getTempLogCache().forEach((pkId,logs) -> this.addMessage(pkId, logs.toString(), ErrorLevel.Error));
        this.getTempLogCache().clear();

    }

    @Override
    protected String getValidatorKey() {
        // A fixed string, so subclasses that do not override this share the key.
        return "CommonCheckPaperTmplValidator";
    }

    /** 校验标签 */
    protected boolean checkDimLabel(CommonAdjustTemplateModel tmpl, Integer row, Map<String,Long> dimMemMap){
        // Walks every dimension of the scheme context, looking up whatever id dimMemMap holds for
        // its number in that dimension's member model.
        for(Dimension dim : this._ctx().getSctx().getDimensions()){
            Long membid = dimMemMap.get(dim.getNumber());
            IDNumberTreeNode dimTree = MemberReader.findMemberById(this._ctx().getModelNum(), dim.getMembermodel(),membid);
            if (IDNumberTreeNode.NotFoundTreeNode != dimTree && StorageTypeEnum.LABEL==dimTree.getStorageType()) {
                this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName())));
                return false;
            }
        }
        return true;
    }

    /** 校验系统变量 */
    protected boolean checkMycompanyVar(CommonAdjustTemplateModel tmpl, Integer row,Map<String,Long> dimMemMap){
        for(Dimension dim : this._ctx().getSctx().getDimensions()){
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim.getNumber()) ){
                Long membid = dimMemMap.get(dim.getNumber());
                IDNumberTreeNode dimTree = MemberReader.findMemberById(this._ctx().getModelNum(), dim.getMembermodel(),membid);
                // Only a member whose number is a dimension system variable needs resolving; any
                // other MyCompany member passes.
                if (SystemVarsEnum.isDimVarsByNumber(dimTree.getNumber())){
                    //校验关联组织系统变量
                    Long orgId;
                    // The related-entity variable resolves to the MyCompany member numbered like
                    // the row's Entity member; when called from validate, dimMemMap never holds
                    // Entity, so orgId is 0 and the variable's own node is checked.
                    if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimTree.getNumber())){
                        orgId = dimMemMap.getOrDefault(DimTypesEnum.ENTITY.getNumber(),0L);
                        if (orgId != null && orgId != 0L) {
                            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(this._ctx().getModelId()),orgId);
                            dimTree = MemberReader.findMemberByNumber(this._ctx().getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());
                        }
                    }else{
                        // Any other system variable is not resolved here, which forces the
                        // not-found error below.
                        dimTree = IDNumberTreeNode.NotFoundTreeNode;
                    }
                    if (IDNumberTreeNode.NotFoundTreeNode == dimTree) {
                        this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, String.format(AdjustCheckDimMemValidator.varTestMessage(), dim.getName())));
                        return false;
                    }
                    if (StorageTypeEnum.LABEL==dimTree.getStorageType()) {
                        this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName())));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** 校验科目类型 */
    protected boolean checkAccountType(CommonAdjustTemplateModel tmpl, Integer row,Long accId){
        // A missing account passes; a found one fails if its data type is TXT, DATETP or ENUMTP,
        // or if its drcrdirect property equals the NONE index.
        IDNumberTreeNode accTree = MemberReader.findMemberById(this._ctx().getModelId(), "bcm_accountmembertree",accId);
        if(!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
            DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) accTree.getProperty("datatype"));
            if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
                this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, ResManager.loadKDString("科目是%s成员，不可进行操作 ", "CommonCheckPaperTmplValidator_6","fi-bcm-business",accountType.getName())));
                return false;
            }
            if (DrCRDirectEnum.NONE.getOIndex().equals(accTree.getProperty("drcrdirect"))) {
                this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, AdjustCheckDimMemValidator.acctDirectTextmessage()));
                return false;
            }
        }
        return true;
    }

    /** 校验明细成员 */
    protected boolean checkDimMemIsLeaf(CommonAdjustTemplateModel tmpl, Integer row,Map<String,Long> dimMemMap){
        String processNum = tmpl.getProcess();
        // Checks each entry of dimMemMap except the bcm_mergenode key, choosing the member tree
        // from the dimension number; members not found are skipped.
        for(Map.Entry<String,Long> enrty : dimMemMap.entrySet()){
            String dimNum = enrty.getKey();
            if ("bcm_mergenode".equals(dimNum)) continue;
            IDNumberTreeNode dimTree = MemberReader.findMemberById(this._ctx().getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum),enrty.getValue());
            if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) continue;
            // Leaf Entity members fail only under the DADJ and DEJE processes; non-leaf members
            // fail in every dimension except Entity.
            if (dimTree.isLeaf()){
                if ("Entity".equals(dimNum)&& ( "DADJ".equals(processNum) ||  "DEJE".equals(processNum))){
                    this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查","CommonCheckPaperTmplValidator_7","fi-bcm-business")));
                    return false;
                }
            }else {
                if (!"Entity".equals(dimNum)) {
                    this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s。","CommonCheckPaperTmplValidator_8","fi-bcm-business"), dimNum, dimTree.getName())));
                    return false;
                }
            }
        }
        return true;
    }

    /** 校验科目是否为计算科目 */
    protected boolean checkAccountCalc(CommonAdjustTemplateModel tmpl, Integer row,Long accId){
        IDNumberTreeNode accTree = MemberReader.findMemberById(this._ctx().getModelNum(), "bcm_accountmembertree",accId);
        if(!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
            // iscaltype stored as 1 or true marks a calculated account, which is refused; a
            // missing account passes.
            if ("1".equals(accTree.getProperty("iscaltype").toString())||"true".equals(accTree.getProperty("iscaltype").toString())) {
                this.addTempLogCache(tmpl.getId(), AdjustOperationHelper.packRowPfix(row, AdjustCheckDimMemValidator.calAcctTextMessage()));
                return false;
            }
        }
        return true;
    }
}
