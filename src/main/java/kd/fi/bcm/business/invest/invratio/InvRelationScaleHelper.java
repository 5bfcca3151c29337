/*
 * Validates ownership ratios set by rule functions and stores or deletes them through
 * InvRelationScaleService. batchSaveScale decides from ownType whether the ratio is static (a
 * known InvRelaTypeEnum code) or dynamic (a change-type record of the model). It checks each
 * relation map's target field, scale and investment pair, builds an InvRelationScaleInfo with
 * member ids resolved from the thread cache, and then saves the whole list in one static or
 * dynamic batch at the model's accuracy. deleteScale checks the type, converts ids and checks
 * dimension and function permission before it deletes a single record according to its category.
 */
package kd.fi.bcm.business.invest.invratio;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationSetHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;

public class InvRelationScaleHelper {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);

    /**
     * Saving happens only after the loop, so any invalid map aborts the whole call with
     * BizRuleException before anything is stored. A null calcType is stored as "1".
     */
    public static void batchSaveScale(Long modelId, Long scenarioId, Long yearId, Long periodId, String ownType, String entity, Set<Map<String, Object>> invRelations, Object calcType) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        // Codes found in the static enum map are static; any other code is treated as dynamic and
        // must exist as a change-type record of the model.
        boolean isDynamic = !code2InvRelaTypeEnum.containsKey(ownType);
        //校验ownType是否是正确的股比类型编码
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number","=",ownType);
        qFilter.and("categorized","=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
        // The existence query only matters for dynamic codes; static codes never need it.
        if (isDynamic && !QueryServiceHelper.exists("bcm_invrelatype",new QFilter[]{qFilter})){
            throw new BizRuleException(String.format(ResManager.loadKDString("%s不是正确的股比类型编码，请到合并所有权设置页面查看。", "InvRelationScaleHelper_1", "fi-bcm-business", new Object[]{}), ownType));
        }
        List<InvRelationScaleInfo> saveList = new ArrayList(16);
        for (Map<String, Object> invRelation : invRelations) {
            // Static ratios always go into FinPOWN; dynamic ones must name FinBegPOWN, FinEndPOWN
            // or FinMovPOWN in pown.
            String pownCode = "FinPOWN";
            if (isDynamic){
                pownCode = String.valueOf(invRelation.get("pown"));
                if (!Arrays.asList("FinBegPOWN",  "FinEndPOWN",  "FinMovPOWN").contains(pownCode)) {
                    throw new BizRuleException(ResManager.loadKDString("setOwnership函数未指定正确的目标比例字段。静态股比不需要指定，动态股比类型可指定：FinBegPOWN-确认期初持股比例,FinEndPOWN-确认期末持股比例,FinMovPOWN-确认变动持股比例。", "InvRelationScaleHelper_2", "fi-bcm-business", new Object[]{}));
                }
            }
            BigDecimal scale = InvestUtils.convertToBigDecimal(invRelation.get("scale"));
            // Accepted ranges are 0 to 1 for static and -1 to 1 for dynamic, both inclusive, and
            // non-numeric values are rejected. For example, 1.2 fails for both, while -0.3 passes
            // only for a dynamic type.
            if (!(invRelation.get("scale") instanceof Number) || (!isDynamic && scale.compareTo(BigDecimal.ZERO) < 0) || (isDynamic && scale.compareTo(new BigDecimal(-1)) < 0) || scale.compareTo(BigDecimal.ONE) > 0) {
                throw new BizRuleException(ResManager.loadKDString("setOwnership函数指定的股权比例值，静态股比应为0至1之间的小数，动态股比应为-1至1之间的小数。", "InvRelationScaleHelper_3", "fi-bcm-business", new Object[]{}));
            }
            String invest = String.valueOf(invRelation.get("invest"));
            // The pair must split into exactly two parts: "A_B" passes, "A_B_C" fails with three
            // parts, and "A_" fails because split drops the empty trailing part and leaves one.
            if (invest == null || !invest.contains("_") || invest.split("_").length != 2) {
                throw new BizRuleException(ResManager.loadKDString("函数未指定正确的股比类型编码，投资对参数格式必须是”投资公司编码_被投资公司编码”。", "InvRelationScaleHelper_4", "fi-bcm-business", new Object[]{}));
            }
            InvRelationScaleInfo invRelationScaleInfo = new InvRelationScaleInfo();
            invRelationScaleInfo.setModel(modelId);
            invRelationScaleInfo.setScenario(scenarioId);
            invRelationScaleInfo.setYear(yearId);
            invRelationScaleInfo.setPeriod(periodId);
            // Static records store the enum's type instead of the given code and are categorized
            // "0"; dynamic records keep the code and are categorized "1".
            invRelationScaleInfo.setRelationType(isDynamic ? ownType : code2InvRelaTypeEnum.get(ownType).getType());
            invRelationScaleInfo.setCategorized(isDynamic ? "1" : "0");
            invRelationScaleInfo.setOrgUnit(entity);
            IDNumberTreeNode orgUnit = BcmThreadCache.findMemberByNum(modelNum, "Entity", invRelationScaleInfo.getOrgUnit());
            // A member missing from the cache leaves its id unset instead of failing, while the
            // number is still stored; the same holds for the shareholder and the invested company
            // below.
            if (orgUnit != IDNumberTreeNode.NotFoundTreeNode) {
                invRelationScaleInfo.setOrgUnitId(orgUnit.getId());
            }
            // The first part of the pair is the shareholder, looked up in the InternalCompany
            // dimension; the second part is the invested company, looked up in Entity.
            invRelationScaleInfo.setShareholder(invest.split("_")[0]);
            IDNumberTreeNode shareholder = BcmThreadCache.findMemberByNum(modelNum, "InternalCompany", invRelationScaleInfo.getShareholder());
            if (shareholder != IDNumberTreeNode.NotFoundTreeNode) {
                invRelationScaleInfo.setShareholderId(shareholder.getId());
            }
            invRelationScaleInfo.setInvestCompany(invest.split("_")[1]);
            IDNumberTreeNode investCompany = BcmThreadCache.findMemberByNum(modelNum, "Entity", invRelationScaleInfo.getInvestCompany());
            if (investCompany != IDNumberTreeNode.NotFoundTreeNode) {
                invRelationScaleInfo.setInvestCompanyId(investCompany.getId());
            }
            // The ratio is stored as a percentage under the chosen field, so a scale of 0.25
            // becomes 25 (0.25 × 100).
            invRelationScaleInfo.setConfirmScaleMap(MapInitHelper.ofMap(pownCode, scale.multiply(new BigDecimal(100))));
            invRelationScaleInfo.setCalcType(calcType == null ? "1" : calcType.toString());
            saveList.add(invRelationScaleInfo);
        }
        // Accuracy comes back as a string and must parse as an int, otherwise Integer.parseInt
        // throws NumberFormatException.
        String accuracy = InvRelationSetHelper.queryAccuracy(modelId);
        InvRelationScaleService invRelationExcRuleService = new InvRelationScaleService();
        invRelationExcRuleService.setAccuracy(Integer.parseInt(accuracy));
        if (isDynamic){
            invRelationExcRuleService.batchSaveDynamicScale(modelId,scenarioId, yearId, periodId,ownType,entity,saveList);
        }else {
            //将原储存code重置为实际的code
            InvRelaTypeEnum invRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum().get(ownType);
            // For static saves the enum type replaces the code, matching the relation type already
            // set on each record.
            ownType = invRelaTypeEnum == null ? ownType : invRelaTypeEnum.getType();
            invRelationExcRuleService.batchSaveStaticSale(modelId, scenarioId, yearId, periodId,ownType,entity,saveList);
        }
    }

    /**
     * 单记录删除逻辑
     * @param invRelationRatio 入参
     */
    public static void deleteScale(InvRelationScaleInfo invRelationRatio) {
        // The category is read before the checks and id conversion, and it chooses the deletion
        // branch at the end.
        String categorized = invRelationRatio.getCategorized();
        InvRelationScaleService invRelationExcRuleService = new InvRelationScaleService();
        //校验股比类型
        invRelationExcRuleService.checkRelationType(invRelationRatio);
        //转换id
        invRelationExcRuleService.cvtInvrelationId(invRelationRatio);
        //校验维度权限
        invRelationExcRuleService.checkDimWritePerm(invRelationRatio);
        //校验是否有写入权限
        boolean billHasPermission = InvRelationSearchService.checkModelPermission(invRelationRatio.getModel(),
                "bcm_invrelation_search","4715a0df000000ac");
        // The function permission check runs after the type check, id conversion and dimension
        // check, so those failures surface first; without save permission nothing is deleted.
        if (!billHasPermission){
            throw new KDBizException(ResManager.loadKDString("无【合并所有权设置】-【保存】体系功能权限。", "InvRelationScaleHelper_5", "fi-bcm-business", new Object[]{}));
        }
        // Only the relation category is deleted as static; any other value, including null, goes
        // to dynamic deletion.
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)){
            invRelationExcRuleService.deleteStaticSaleLogic(invRelationRatio);
        }else {
            invRelationExcRuleService.deleteDynamicScaleLogic(invRelationRatio);
        }
    }
}
