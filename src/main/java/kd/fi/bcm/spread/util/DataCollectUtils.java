/*
 * Static helpers used around formula data collection. checkGlBookClosing asks the general ledger
 * service whether a month is closed when config CM042 is on, and blocks collection if it is not;
 * checkCal runs five checks on a dimension request in a fixed order and returns the first failing
 * ApiResponseModel. getDimMemMapByNum and getGlMemMapByNum translate member numbers in both
 * directions between this model and mapped members, for the Entity, Period and Year dimensions
 * only. getAccountBookType and acctFormulaPeriodIsTxt read an org's account type and a formula's
 * parameter metadata.
 */
package kd.fi.bcm.spread.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MemberMappingEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class DataCollectUtils {
    /**
     * Returns null when the check passes or is skipped, returns a warning text when the ledger
     * call fails, and throws KDBizException when the book is still open. The check runs only when
     * CM042 is on for the scenario, year starts with "FY" and period starts with "M_M".
     */
    public static String checkGlBookClosing(Long modelId, String org, String scenario, String year, String period) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, scenario).getId();
        boolean beforeClosingConfig = ConfigServiceHelper.getCM042(modelId, scenarioId);
        boolean isMonth = year != null && year.startsWith("FY") && period != null && period.startsWith("M_M");
        if (beforeClosingConfig && isMonth) {
            // Builds the org mapping before the org is replaced below; an org with no mapping row
            // or config entry maps to itself.
            Map<String, String> dimMemMapByNum = getDimMemMapByNum(modelId, Collections.singletonList(org), "Entity");
            // Strips the two-character "FY" and three-character "M_M" prefixes before calling the
            // ledger, so a period "M_M05" is sent as "05".
            year = year.substring(2);
            period = period.substring(3);
            boolean bookClose = true;
            try {
                // 例外组织不做总账结账校验
                Set<String> exceptOrgs4CM042 = ConfigServiceHelper.getExceptOrgs4CM042(modelId);
                // The exception list is compared with the BCM org number, before the org is
                // swapped for its mapped number on the next line.
                if (exceptOrgs4CM042.contains(org)) {
                    return null;
                }
                org = dimMemMapByNum.get(org);
                // The ledger service is called with the mapped org number, null as the second
                // argument, and the stripped year and period.
                bookClose = (Boolean) DispatchServiceHelper.invokeBizService("fi", "gl", "GLAccountBookService",  "isAccountBookClose", new Object[]{org, null, year, period});
            } catch (Exception e) {
                String mes = ThrowableHelper.generatekernelMessageInfo(e, 10);
                return String.format(ResManager.loadKDString("总账接口异常，跳过结账校验：%s。", "DataCollectedNewPlugin_34", "fi-bcm-business", new Object[0]), mes);
            }
            if (!bookClose) {
                throw new KDBizException(ResManager.loadKDString("总账未结账，不允许公式取数。", "AbstractMultiReportPlugin_845", "fi-bcm-formplugin", new Object[0]));
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns the number of the account type linked through the entity member's entitypart, or
     * null when the org is not found, the row is missing, or either reference is empty.
     */
    public static String getAccountBookType(Long modelId, String org) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(modelId), org);
        // Compared by identity with the shared not-found sentinel rather than with null.
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
            return null;
        }
        Long orgId = orgNode.getId();
        // Loads only the entitypart and entitypart.accounttype fields needed for the lookup.
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "entitypart, entitypart.accounttype", new QFilter("id", "=", orgId).toArray());

        if (entity == null) {
            return null;
        }

        Object entitypart = entity.get("entitypart");
        if (entitypart instanceof DynamicObject) {
            Object accountType = ((DynamicObject) entitypart).get("accounttype");
            if (accountType instanceof DynamicObject) {
                return ((DynamicObject) accountType).getString("number");
            }
        }
        return null;
    }

    public static ApiResponseModel checkAtIsEntityInput(boolean unCheck, boolean isSaveByDim, DimsReq dimsReq,
                                                         long modelId) {
        // When checking is turned off or the data is not saved by dimension, a default-constructed
        // response is returned without any check.
        if (unCheck || !isSaveByDim) {
            return new ApiResponseModel();
        }
        String audit = dimsReq.getAudit();
        // A null audit skips the check; otherwise the audit-trail member's id must be among the
        // ids from collectCanCalAt.
        if (audit != null) {
            Set<Long> auditIds = DefaultPageDimSettingUtil.collectCanCalAt(modelId);
            if (!auditIds.contains(MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "AuditTrail", audit).getId())) {
                return new ApiResponseModel(false, ResManager.loadKDString("只有审计线索的数据来源为“报表录入”才能执行公式取数，请修改审计线索后重新取数。", "DataCollectUtils_1", "fi-bcm-business", new Object[0]));
            }
        }
        return new ApiResponseModel();
    }

    public static ApiResponseModel checkAtProcess(boolean unCheck, boolean isSaveByDim, DimsReq dimsReq) {
        if (unCheck || !isSaveByDim) {
            return new ApiResponseModel();
        }
        String process = dimsReq.getProcess();
        // A null process passes; any value other than "EIRpt" fails.
        if (process != null && !"EIRpt".equals(process)) {
            return new ApiResponseModel(false, ResManager.loadKDString("只有过程的成员为EIRpt的有维度区域才能执行公式取数。", "DataCollectUtils_2", "fi-bcm-business", new Object[0]));
        }
        return new ApiResponseModel();
    }

    public static ApiResponseModel checkAtCurrency(boolean unCheck, boolean isSaveByDim, DimsReq dimsReq) {
        if (unCheck || !isSaveByDim) {
            return new ApiResponseModel();
        }
        Long orgId = dimsReq.getOrgId(), yearId = dimsReq.getYearId(), periodId = dimsReq.getPeriodId(), sceneId = dimsReq.getSceneId();
        String orgNum = dimsReq.getOrgNum();
        String currency = dimsReq.getCurrency();
        // When automatic conversion is not set for this model, scenario, year, period and org, the
        // currency is not checked.
        if (!ExchangeQueryHelper.getAutoConvert(dimsReq.getModelId(),
                sceneId, yearId, periodId,
                SimpleVo.newOne(orgNum,orgId))) {
            return new ApiResponseModel();
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
        // Passes when the currency is null, "EC", "DC", or equal to the org's own currency number;
        // any other currency fails.
        if (currency != null && !"EC".equals(currency) && !"DC".equals(currency) && !currency.equals(dy.getString("currency.number"))) {
            return new ApiResponseModel(false, ResManager.loadKDString("有维度区域折算币不能执行公式取数。", "DataCollectUtils_3", "fi-bcm-business", new Object[0]));
        }
        return new ApiResponseModel();
    }

    public static ApiResponseModel checkAtUserDefine(boolean unCheck, boolean isSaveByDim, DimsReq dimsReq) {
        Map<String, String> userDefineDim2Mem = dimsReq.getUserDefineDim2Mem();
        // The map is read before the skip test, so getUserDefineDim2Mem is called even when the
        // check is skipped.
        if (unCheck || !isSaveByDim || userDefineDim2Mem == null || userDefineDim2Mem.isEmpty()) {
            return new ApiResponseModel();
        }
        for (Map.Entry<String, String> dim2mem : userDefineDim2Mem.entrySet()) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(dimsReq.getCube(), dim2mem.getKey(), dim2mem.getValue());
            // Fails on the first member that is not a leaf or whose storage type is label; a
            // member that is not found (null) passes.
            if (node != null && (!node.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(node.getStorageType().index))) {
                return new ApiResponseModel(false, ResManager.loadKDString("视点页面维中自定义维度为非明细成员或标签类成员，有维度区域不允许公式取数。", "DataCollectUtils_4", "fi-bcm-business", new Object[0]));
            }
        }
        return new ApiResponseModel();
    }

    public static ApiResponseModel checkDimType(boolean unCheck, boolean isSaveByDim, DimsReq dimsReq) {
        Map<String, String> dim2mem = dimsReq.getDim2mem();
        // CM043开启时，我的公司维度成员MyCompany不做校验
        boolean config043 = ConfigServiceHelper.getBoolParam(dimsReq.getModelId(), "CM043");
        if (unCheck || !isSaveByDim || dim2mem == null || dim2mem.isEmpty()) {
            return new ApiResponseModel();
        }
        for (Map.Entry<String, String> dimMem : dim2mem.entrySet()) {
            String dimNum = dimMem.getKey();
            String memNum = dimMem.getValue();
            // With CM043 on, only the exact pair of the MyCompany dimension and member "MyCompany"
            // is skipped; other members of that dimension are still checked.
            if (config043 && DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum) && "MyCompany".equals(memNum)) {
                continue;
            }
            IDNumberTreeNode member = MemberReader.findMemberByNumber(dimsReq.getCube(), dimNum, memNum);
            if (member != null && (!member.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(member.getStorageType().index))) {
                // The message names the dimension number of the first member that fails.
                return new ApiResponseModel(false, String.format(ResManager.loadKDString("视点页面维中%s为非明细成员或标签类成员，有维度区域不允许公式取数。", "DataCollectUtils_5", "fi-bcm-business", new Object[0]), dimNum));
            }
        }
        return new ApiResponseModel();
    }

    /**
     * Each check receives !unCheck, so here unCheck=true runs the checks and false skips them, the
     * reverse of the flag's meaning in the individual methods. The order is currency, audit trail,
     * process, user-defined dimensions, then page dimensions; the first result that is not a
     * success is returned at once, otherwise checkDimType's result is returned.
     */
    public static ApiResponseModel checkCal(boolean unCheck, boolean isSaveByDim, DimsReq dimsReq, Long modelId) {
        ApiResponseModel validateResult = checkAtCurrency(!unCheck, isSaveByDim, dimsReq);
        if (validateResult.isSuccess()) {
            validateResult = checkAtIsEntityInput(!unCheck, isSaveByDim, dimsReq, modelId);
            if (validateResult.isSuccess()) {
                validateResult = checkAtProcess(!unCheck, isSaveByDim, dimsReq);
                if (validateResult.isSuccess()) {
                    validateResult = checkAtUserDefine(!unCheck, isSaveByDim, dimsReq);
                    if (validateResult.isSuccess()) {
                        validateResult = checkDimType(!unCheck, isSaveByDim, dimsReq);
                        return validateResult;
                    }
                    return validateResult;
                }
                return validateResult;
            }
            return validateResult;
        }
        return validateResult;
    }

    /**
     * 按成员编码获取映射后的成员编码，未映射的成员映射到自身
     *
     * @param modelId   模型ID
     * @param mems      维度成员
     * @param entityNum 维度编码
     * @return 以成员编码为key、映射成员编码为value的字典
     */
    public static Map<String, String> getDimMemMapByNum(Long modelId, Collection<String> mems, String entityNum) {
        // Starts as an identity map that skips null entries; for any dimension other than Entity,
        // Period or Year this identity map is the whole result.
        Map<String, String> result = new HashMap<>(16);
        for (String mem : mems) {
            if (mem == null) {
                continue;
            }
            result.put(mem, mem);
        }
        if ("Entity".equals(entityNum) || "Period".equals(entityNum) || "Year".equals(entityNum)) {
            Long entityDimId = MemberReader.getDimensionIdByNum(modelId, entityNum);
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("bcmdim", "=", entityDimId);
            qFilter.and("bcmmember", "in", mems);
            // Only rows with dimmapid 0 are read from the mapping table.
            qFilter.and("dimmapid", "=", 0);
            DynamicObjectCollection memberDims = QueryServiceHelper.query("bcm_membermapentity", "bcmmember,  asstmember", qFilter.toArray());
            if (!CollectionUtil.isEmpty(memberDims)) {
                for (DynamicObject memberDim : memberDims) {
                    // If several rows share one bcmmember, the last row read wins.
                    result.put(memberDim.getString("bcmmember"), memberDim.getString("asstmember"));
                }
            }
            // 成员映射配置中的映射关系优先
            Map<String, Map<String, String>> memberMapping = AnalysisFormulaUtil.getMemberMapping(Collections.singleton(entityNum), modelId);
            // MemberMappingEnum.valueOf needs a constant with exactly this dimension name,
            // otherwise it throws IllegalArgumentException.
            String key = AnalysisFormulaUtil.getAssistMemberCacheId(entityNum, "", MemberMappingEnum.valueOf(entityNum).getNumber());
            Map<String, String> memberMaps = memberMapping.get(key);
            if (memberMaps != null) {
                for (String mem : mems) {
                    String mapMem = memberMaps.get(mem);
                    // Blank config values are ignored, so the member keeps its table mapping or
                    // itself.
                    if (StringUtils.isNotBlank(mapMem)) {
                        result.put(mem, mapMem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 按映射成员编码反查BCM成员编码，未映射的成员映射到自身
     *
     * @param modelId   模型ID
     * @param mems      映射成员
     * @param entityNum 维度编码
     * @return 以映射成员编码为key、BCM成员编码为value的字典
     */
    public static Map<String, String> getGlMemMapByNum(Long modelId, Collection<String> mems, String entityNum) {
        // The merge function keeps the first value, so duplicate numbers in mems do not make toMap
        // throw.
        Map<String, String> result = mems.stream().collect(Collectors.toMap((e -> e), (e -> e), (v1, v2) -> v1));
        if ("Entity".equals(entityNum) || "Period".equals(entityNum) || "Year".equals(entityNum)) {
            Long entityDimId = null;
            try {
                // If the dimension id cannot be found, the identity map is returned unchanged.
                entityDimId = MemberReader.getDimensionIdByNum(modelId, entityNum);
            } catch (Exception e) {
                return result;
            }
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("bcmdim", "=", entityDimId);
            // Matched on asstmember and, unlike getDimMemMapByNum, without a dimmapid filter.
            qFilter.and("asstmember", "in", mems);
            DynamicObjectCollection memberDims = QueryServiceHelper.query("bcm_membermapentity", "bcmmember,  asstmember", qFilter.toArray());
            if (!CollectionUtil.isEmpty(memberDims)) {
                for (DynamicObject memberDim : memberDims) {
                    // Keys are mapped numbers and values are BCM numbers; when several BCM members
                    // map to the same number, the last row read wins.
                    result.put(memberDim.getString("asstmember"), memberDim.getString("bcmmember"));
                }
            }
            // 叠加成员映射配置中的反向映射关系
            Map<String, Map<String, String>> memberMapping = AnalysisFormulaUtil.getMemberMapping(Collections.singleton(entityNum), modelId);
            String key = AnalysisFormulaUtil.getAssistMemberCacheId(entityNum, "", MemberMappingEnum.valueOf(entityNum).getNumber());
            Map<String, String> memberMaps = memberMapping.get(key);
            if (memberMaps != null) {
                // Every config entry is added in reverse, even for mapped numbers not in mems, and
                // it overrides table rows; if two BCM members share one target, the map's
                // iteration order decides which one is kept.
                for (Map.Entry<String, String>  entry : memberMaps.entrySet()) {
                    result.put(entry.getValue(), entry.getKey());
                }
            }
        }
        return result;
    }

    /**
     * 判断公式中period入参是否为文本类型
     *
     * @param formulaNum 公式编码
     * @return period入参类型是否是txt
     */
    public static boolean acctFormulaPeriodIsTxt(String formulaNum) {
        // Returns the result for the first parameter numbered "period", true only when its type is
        // "textfield", and false when the formula has no such parameter.
        Formula formulaByNumber = ResourcesLoaderUtil.getFormulaByNumber(formulaNum);
        for (Map<String, Object> param : formulaByNumber.getParam()) {
            if ("period".equals(param.get("number"))) {
                return param.get("type").equals("textfield");
            }
        }
        return false;
    }
}
