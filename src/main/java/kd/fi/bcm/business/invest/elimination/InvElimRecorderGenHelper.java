/*
 * Builds unsaved dynamic objects for automatically generated equity elimination adjustments: a
 * head of type bcm_rptadjust and data rows of type bcm_rptadjustdata. The head takes its identity,
 * period and template settings from the GenerateContext and the InvElimTemplateModel. It fills one
 * common-dimension entry per context dimension and one spread-dimension entry per spread
 * dimension, then rewrites the process entry and, for RAdj, the currency entry. Each data row
 * resolves its entity, company dimensions, account, process and currency to member ids from one
 * calculated line. A row is skipped with a null result when no usable entity is found. Process ids
 * and the EJE leaf flag are cached per thread, so repeated calls in one thread reuse the first
 * lookup.
 */
package kd.fi.bcm.business.invest.elimination;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.formula.model.DimFloatPackKey;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class InvElimRecorderGenHelper {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimRecorderGenHelper.class);

    /**
     * The id comes from the global id generator, the name joins template name, fiscal year name
     * and period name with underscores, and the status starts as temporary save. Entity and
     * belongorg are both the context's org unit, and checkrecord holds the template id.
     */
    public static DynamicObject genInvElimHeadDyna(InvElimTemplateModel template, String number, GenerateContext ctx) {
        DynamicObject elimInfo = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        elimInfo.set("id", GlobalIdUtil.genGlobalLongId());
        elimInfo.set("linkagelinksource", 0L);
        elimInfo.set("name", template.getName() + "_" + ctx.getFyName() + "_" + ctx.getPeriodName());
        elimInfo.set("model", ctx.getModelId());
        elimInfo.set("scenario", ctx.getScenarioId());
        elimInfo.set("year", ctx.getFyId());
        elimInfo.set("period", ctx.getPeriodId());
        elimInfo.set("modifier", ctx.getUser());
        elimInfo.set("modifytime", ctx.getNowTime());
        elimInfo.set("creator", ctx.getUser());
        elimInfo.set("createtime", ctx.getNowTime());
        elimInfo.set("spreadjson", null);
        elimInfo.set("data", null);
        elimInfo.set("iscontinuous", null);
        String process = template.getProcess();
        elimInfo.set("process", process);
        elimInfo.set("bussnesstype", AdjustBusinessTypeUtil.getBusinessTypeByProcess(process));
        elimInfo.set("belongorg", ctx.getOrgUnitId());
        elimInfo.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        elimInfo.set("journaltype", template.getJournaltype());
        elimInfo.set("balancetype", template.getBalanceType().getIndex());// 平衡方式
        elimInfo.set("linkcreatetype", template.getLinkCreateType().getValue());// 联动创建方式
        elimInfo.set("templatecatalog", template.getTemplatecatalog());
        elimInfo.set("description", ResManager.loadKDString("自动生成-权益抵销", "InvElimRecorderGenHelper_0", "fi-bcm-business", new Object[0]));
        elimInfo.set("entity", ctx.getOrgUnitId());
        elimInfo.set("extend", null);
        elimInfo.set("checkrecord", template.getTemplateId());
        elimInfo.set("number", number);
        elimInfo.set("entrysource", "0");
        elimInfo.set("multiplecurrency", "0"); // 多币种
        elimInfo.set("cvtbeforecurrency", 0L); // 换算前币种
        elimInfo.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());

        // Common-dimension seq values run from 1 in the context map's iteration order; for
        // example, three map entries get seq 1, 2 and 3.
        DynamicObjectCollection commembentry = elimInfo.getDynamicObjectCollection("commembentry");
        int seq = 1;
        DynamicObjectType type = commembentry.getDynamicObjectType();
        for (Map.Entry<Long, Long> entry : ctx.getCommDimMap().entrySet()) {
            commembentry.add(getCommonDimDynamicObject(type, entry.getKey(), entry.getValue(), seq++));
        }
        // This must run after the loop above, because it rewrites entries that the loop created
        // rather than adding new ones.
        dealProcessCY(ctx, process, commembentry, type);

        DynamicObjectCollection spreadmembentry = elimInfo.getDynamicObjectCollection("spreadmembentry");
        type = spreadmembentry.getDynamicObjectType();
        // Spread entries restart at seq 1: default dimensions come first, then user-defined ones
        // continue the count, so two of each give seq 1 to 4. Every spread entry is created with a
        // null member.
        seq = 1;
        for (Long dim : ctx.getSpreadDefaultDim()) {
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }
        for (Long dim : ctx.getSpreadUserDefineDim()) {
            spreadmembentry.add(getSpreadDimDynamicObject(type, dim, null, seq++));
        }
        return elimInfo;
    }

    /**
     * Changes the entries in place and keeps each entry's seq. The process entry is always set to
     * the template's process member. The currency entry is set to the unit currency only when the
     * process is RAdj.
     */
    private static void dealProcessCY(GenerateContext ctx, String process, DynamicObjectCollection commembentry, DynamicObjectType type) {
        String comDimension = "comdimension";

        for (DynamicObject entry : commembentry) {
            long dimIdProcess = ctx.getDimIdByNumber(PresetConstant.PROCESS_DIM);
            if (dimIdProcess == entry.getLong(comDimension)) {
                int dimSeq = entry.getInt("seq");
                DynamicObject processDy = getCommonDimDynamicObject(type, dimIdProcess, ctx.getMembId("Process", process), dimSeq);
                setCommonDimDynamicObject(entry, processDy);
            }
            // For any other process, the currency check is skipped for this entry, but the process
            // check still runs for every entry.
            if (!"RAdj".equals(process)) {
                continue;
            }
            long dimIdCurrency = ctx.getDimIdByNumber(PresetConstant.CURRENCY_DIM);
            if (dimIdCurrency == entry.getLong(comDimension)) {
                int dimSeq = entry.getInt("seq");
                DynamicObject cyDy = getCommonDimDynamicObject(type, dimIdCurrency, ctx.getMembId("Currency",ctx.getUnitCurrency()), dimSeq);
                setCommonDimDynamicObject(entry, cyDy);
            }
        }
    }

    /**
     * This is the row-level counterpart of the RAdj currency rule. It runs after the row's
     * currency has been chosen, so for RAdj it replaces that choice.
     */
    private static void dealEntryProcessCY(String process, GenerateContext ctx, DynamicObject dynaObj){
        if ("RAdj".equals(process)) {
            dynaObj.set("currency", ctx.getMembId("Currency",ctx.getUnitCurrency()));
        }

    }
    /**
     * 生成公共维度
     */
    public static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * Copies dimension, member and seq from value onto modify, so the target keeps its place in
     * its collection while taking the new values.
     */
    public static void setCommonDimDynamicObject(DynamicObject modify, DynamicObject value) {
        modify.set("comdimension", value.get("comdimension"));
        modify.set("commembid", value.get("commembid"));
        modify.set("seq", value.get("seq"));
    }

    /**
     * 生成伸展维度dynamic
     */
    public static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    /**
     * The cache key uses only the template id, so within one thread the first result for a
     * template is reused even if a later call passes a different context.
     */
    private static long getProcessId(InvElimTemplateModel template, GenerateContext ctx) {
        return (Long) ThreadCache.get("template-" + template.getTemplateId(), () -> {
            if (StringUtils.isNotEmpty(template.getProcess())){
                // When the template names a process, that member is looked up by number in the
                // model's process dimension.
                IDNumberTreeNode dbProcessMember = MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, template.getProcess());
                return dbProcessMember.getId();
            }

            // With no process on the template, adjustment-elimination templates use IRpt. Other
            // templates use EJE when EJE is a leaf in the process tree, and EOE otherwise.
            return template.isUsedInvAdjElimTmpl() ?
                    ctx.getMembId("Process", "IRpt") :
                    ctx.getMembId("Process", processEJEIsLeaf(ctx.getModelId()) ? ElimTypeEnum.EJE.getNumber() : ElimTypeEnum.EOE.getNumber());
        });
    }

    /**
     * 设置维度成员值
     */
    public static DynamicObject genInvElimEntryDyna(GenerateContext ctx, InvCalcLine line, InvElimTemplateModel template, DimFloatPackKey packKey) {
        // Builds one data row from one calculated line. It returns null when the entity cannot be
        // resolved, so callers must handle a null row. The dseq field comes from the line's seq,
        // and merge is the context org unit.
        DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        dynaObj.set("dseq", line.getSeq());
        dynaObj.set("model", ctx.getModelId());
        dynaObj.set("scenario", ctx.getScenarioId());
        dynaObj.set("year", ctx.getFyId());
        dynaObj.set("period", ctx.getPeriodId());
        dynaObj.set("process", getProcessId(template, ctx));
        dynaObj.set("merge", ctx.getOrgUnitId());
        long entityId = 0L;
        // The row's entity is the holding company when the entry is filled for the investing
        // company; otherwise it is the invested company.
        String entityNum = line.getEntry().isFillInvestCompany()
                ? line.getRelaModel().getHoldCompanyNum()
                : line.getRelaModel().getInvCompanyNum();
        //模型不需要校验合并结构且不是组织关系过程时，直接按编码取组织
        if (!ConfigServiceHelper.getBoolParam(ctx.getModelId(), "isNeedCheckMergeStruct") && !OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
            // This branch is used when the model does not require a merge-structure check and the
            // process is not an organization-relation process; it takes the member straight from
            // the entity dimension by number. A not-found member becomes 0, and the validity check
            // below rejects it.
            IDNumberTreeNode entityNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", entityNum);
            entityId = entityNode == IDNumberTreeNode.NotFoundTreeNode ? 0L : entityNode.getId();
        } else {
            // Otherwise the organization is resolved as an effective org under the context's merge
            // unit for this scenario, year and period.
            entityId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getOrgUnitId(), entityNum);
        }
        // A 0 or invalid id logs the company number at debug level and produces no row.
        if (!LongUtil.isvalidLong(entityId)) {
            WatchLoggerUtil.debug(
                    log,
                    String.format(ResManager.loadKDString(
                            "---invest--生成分录找不到可用明细组织%1$s，排查以下可能：1.是否组织有效;2.是否到父级路径有不参与合并节点;3.组织成员是否存在",
                            "InvElimRecorderGenHelper_2", "fi-bcm-business", new Object[0]),
                            line.getEntry().isFillInvestCompany()
                                    ? line.getRelaModel().getHoldCompanyNum()
                                    : line.getRelaModel().getInvCompanyNum()));
            return null;
        }
        dynaObj.set("entity", entityId);
        // The same resolver fills both company fields; a dimension that is absent from the context
        // leaves the field at 0.
        dynaObj.set("mycompany", transInvDataFromValue(ctx, line, false));
        dynaObj.set("internalcompany", transInvDataFromValue(ctx, line, true));

        dynaObj.set("account", ctx.getMembId("Account", line.getEntry().getAcct()));
        // Change type and audit trail are set only when the model defines those dimensions, so
        // rows from other models leave the fields unset.
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(ctx.getModelId()))) {
            dynaObj.set("changetype", ctx.getMembId("ChangeType", line.getEntry().getChangeType()));
        }
        if (MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(ctx.getModelId()))) {
            dynaObj.set("audittrail", ctx.getMembId("AuditTrail", line.getEntry().getAudittrail()));
        }
        // Adjustment-elimination templates prefer the detail entity's currency number (p2) and
        // fall back to the unit currency when no detail currency is set; other templates always
        // use the unit currency.
        dynaObj.set("currency", template.isUsedInvAdjElimTmpl()
                ? ctx.getMembId("Currency", ctx.getDetailEntityCurrency() == null ? ctx.getUnitCurrency() : ctx.getDetailEntityCurrency().p2)
                : ctx.getMembId("Currency", ctx.getUnitCurrency()));

        dealEntryProcessCY(template.getProcess(), ctx, dynaObj);
        // Missing rule or data-sort settings default to member id 0.
        dynaObj.set("multigaap", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.RULE_DIM, Pair.onePair(0L, "")).p1);
        dynaObj.set("datasort", line.getEntry().getOtherDimSetting().getOrDefault(PresetConstant.DATASORT_DIM, Pair.onePair(0L, "")).p1);
        // Every mapped user-defined dimension gets a value. An entry setting with a nonzero id is
        // used as is. A missing or 0 setting falls back to the dimension's "<dimension>None"
        // member, or to 0 if that member does not exist.
        ctx.getUserDefineDimFieldMapped().forEach((dimNumber, value) -> {
            Map<String, Pair<Long, String>> otherDimSetting = line.getEntry().getOtherDimSetting();
            Pair<Long, String> defDim = otherDimSetting.get(dimNumber);
            if (defDim == null || defDim.p1 == 0L) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(ctx.getModelNum(), dimNumber, dimNumber + "None");
                if (member != null && IDNumberTreeNode.NotFoundTreeNode != member) {
                    defDim = Pair.onePair(member.getId(), member.getNumber());
                } else {
                    defDim = Pair.onePair(0L, "");
                }
            }
            dynaObj.set(value, defDim.p1);
        });

        // Pack-key members are set last, so they overwrite any user-defined dimension value
        // written above for the same field.
        if(packKey != null){
            packKey.forEach((dim, memNum) -> dynaObj.set(dim.getFieldmapped(), BcmThreadCache.findMemberByNum(ctx.getModelNum(), dim.getNumber(), memNum).getId()));
        }
        //（母公司->子公司）
        dynaObj.set("description", String.format("%s（%s->%s）", template.getName(), line.getRelaModel().getHoldCompanyName(), line.getRelaModel().getInvCompanyName()) + line.getEntry().getDescription());
        dynaObj.set("calculatecontent", line.getDebugFormula());
        dynaObj.set("entrysource", 5);
        dynaObj.set("checkrecordentry", null);
        // A dc of 0 puts the line value in debit and 0 in credit; any other dc does the reverse.
        // For example, a value of 100 with dc 0 gives debit 100 and credit 0, and summoney is then
        // derived from these two fields.
        dynaObj.set("debit", line.getEntry().getDc() == 0 ? line.getValue() : 0L);
        dynaObj.set("credit", line.getEntry().getDc() == 0 ? 0L : line.getValue());
        dynaObj.set("summoney", AdjustOperationUtils.handleSummoney(dynaObj.getBigDecimal("debit"), dynaObj.getBigDecimal("credit")));
        dynaObj.set("differ", 0.0);
        dynaObj.set("isdefaultcurrency", "1");
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(ctx.getModelNum(), template.getProcess(), dynaObj);
        return dynaObj;
    }

    private static BigDecimal handelSummoney(InvCalcLine  line) {
        if (line.getEntry().getDrcrdirect() == 1) {
            return line.getEntry().getDc() == 0 ? line.getValue() : line.getValue().negate();
        } else if (line.getEntry().getDrcrdirect() == 2) {
            return line.getEntry().getDc() == 1 ? line.getValue() : line.getValue().negate();
        }
        return line.getValue();
    }


    /**
     * Returns 0 when the dimension is not in the context or the entry has no configured id. The
     * system variable for the investing unit maps the holding company number through the MyCompany
     * or InternalCompany map. The variable for the subsidiary unit maps the invested company
     * number the same way. Either lookup gives 0 when the number is not mapped. Any other id is
     * treated as a fixed member and resolved by its configured number.
     */
    private static long transInvDataFromValue(GenerateContext ctx,InvCalcLine line,boolean isIC){
        boolean isExistDim = ctx.isExistDim(isIC?PresetConstant.INTERNALCOMPANY_DIM:PresetConstant.MYCOMPANY_DIM);
        if (isExistDim){
            Long df = isIC?line.getEntry().getIcCompanyId() : line.getEntry().getMycompanyId();
            if (Objects.nonNull(df)){
                if(LongUtil.toLong(SystemVarsEnum.MC_INV_UNIT.getId()).compareTo(df) == 0){
                    return isIC?ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(),0l):ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getHoldCompanyNum(),0l);
                }else if(LongUtil.toLong(SystemVarsEnum.MC_SUB_UNIT.getId()).compareTo(df) == 0){
                    return isIC?ctx.getICCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(),0l):ctx.getMyCompanyMap().getOrDefault(line.getRelaModel().getInvCompanyNum(),0l);
                }else{
                    String dfnumber = isIC?line.getEntry().getIcCompany():line.getEntry().getMycompany();
                    return  ctx.getMembId(isIC?"InternalCompany":"MyCompany", dfnumber);
                }
            }
        }
        return 0l;
    }

    /**
     * 判断过程维EJE成员是否为叶子节点，结果按线程缓存
     */
    public static boolean processEJEIsLeaf(long modelId) {
        // The flag is cached per model for the current thread, so the process tree is queried at
        // most once per model in each thread.
        String key = "ejeIsLeaf|"+modelId;
        if(ThreadCache.exists(key)){
            return (Boolean) ThreadCache.get(key);
        }
        // Reads the isleaf flag of the EJE member in this model's process tree.
        DynamicObject processTree = QueryServiceHelper.queryOne("bcm_processmembertree", "isleaf", new QFBuilder("model", "=", modelId).add("number", "=", ElimTypeEnum.EJE.getNumber()).toArray());
        boolean ejeIsLeaf =  processTree.getBoolean("isleaf");
        ThreadCache.put(key, ejeIsLeaf);
        return ejeIsLeaf;
    }
}
