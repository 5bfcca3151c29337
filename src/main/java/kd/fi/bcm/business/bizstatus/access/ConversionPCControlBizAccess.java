/*
 * Decides whether a dimension-member combination is locked under PC control. The decision depends
 * on whether the entity converts automatically, on the cell's currency, and on its change type,
 * process and audit trail members. doPrePareData evaluates the page's fixed dimensions once. If
 * that result is locked, it stops per-cell preparation and doCheckSingle returns true at once.
 * Otherwise doCheckSingle resolves each combination's members itself and passes them to
 * getLockStatus, which relies on checkEcLock and getCurrencyNumberDynaByOrgId.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.math3.util.Pair;

public class ConversionPCControlBizAccess extends AbstractBizStatusAccess {
    
    /**
     * Set once doPrePareData has evaluated the fixed combination; it lets doCheckSingle skip its
     * lookups only together with isLock.
     */
    private Boolean isCache = false;
    /**
     * Lock result of the fixed combination. A false result is not reused: doCheckSingle then
     * checks every combination itself.
     */
    private Boolean isLock = false;

    public ConversionPCControlBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {

        // All six of entity, scenario, year, period, currency and change type must be fixed;
        // otherwise nothing is prepared and each cell is checked on its own.
        if (getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.CHANGETYPE.getNumber())) {

            IDNumberTreeNode org = getMember(DimTypesEnum.ENTITY.getNumber(),
                    getFixDimension().get(DimTypesEnum.ENTITY.getNumber()));
            IDNumberTreeNode scene = getMember(DimTypesEnum.SCENARIO.getNumber(),
                    getFixDimension().get(DimTypesEnum.SCENARIO.getNumber()));
            IDNumberTreeNode year = getMember(DimTypesEnum.YEAR.getNumber(),
                    getFixDimension().get(DimTypesEnum.YEAR.getNumber()));
            IDNumberTreeNode period = getMember(DimTypesEnum.PERIOD.getNumber(),
                    getFixDimension().get(DimTypesEnum.PERIOD.getNumber()));
            String currencyNum = getFixDimension().get(DimTypesEnum.CURRENCY.getNumber());
            Map<String, String> comb = getFixDimension();

            this.isCache = true;

            // 提前准备好锁定状态
            BaseData baseData = new BaseData(Long.valueOf(getModelId()), scene, year, period);
            // Whether the entity converts automatically for this model, scenario, year and period
            // selects the branch of getLockStatus.
            boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(org));

            // The fixed map is passed as the combination, so if process or audit trail is not
            // fixed, getLockStatus returns false and cells are still checked one by one.
            this.isLock = getLockStatus(isAutoConvert, org.getId(), currencyNum, comb);
            // 固定维度已锁定时不再逐个准备数据
            if (this.isLock) {
                stopPreData();
            }
        }

    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        if (this.isCache && this.isLock) {
            return this.isLock;
        }

        IDNumberTreeNode org = getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        IDNumberTreeNode scene = getMember(DimTypesEnum.SCENARIO.getNumber(),
                comb.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode year = getMember(DimTypesEnum.YEAR.getNumber(), comb.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = getMember(DimTypesEnum.PERIOD.getNumber(), comb.get(DimTypesEnum.PERIOD.getNumber()));
        String currencyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
        BaseData baseData = new BaseData(Long.valueOf(getModelId()), scene, year, period);
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, SimpleVo.newOne(org));
        return getLockStatus(isAutoConvert, org.getId(), currencyNum, comb);
    }

    /**
     * With auto-convert, the cell currency is matched against the entity's own currency and the
     * convert target currencies, and change type, process and audit trail select exemptions.
     * Without it, only the own-currency rule applies, after the currency is translated by
     * TransMemberUtil. Any path that matches no rule ends unlocked.
     */
    private Boolean getLockStatus(Boolean isAutoConvert, Long orgId, String currencyNum,
            Map<String, String> comb) {
        if (isAutoConvert) { // 要进行本位币控制
            if (StringUtils.isEmpty(currencyNum)) { // 没有币种时不锁定
                return false;
            }
            // 组织的本位币和上级组织的本位币
            Pair<String, String> queryResult = getCurrencyNumberDynaByOrgId(orgId);
            String parentC = queryResult.getSecond();
            String selfC = queryResult.getFirst();

            // 获取需要校验的成员
            String changeType = null;
            String process = null;
            String currency = null;
            String audittrial = "";
            if (comb != null) {
                changeType = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
                process = comb.get(DimTypesEnum.PROCESS.getNumber());
                currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
                audittrial = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
            }

            // If any of these four is missing from the combination, it stays unlocked; a null comb
            // always ends here too.
            if (process == null || currency == null || changeType == null || audittrial == null) {
                return false;
            }
            // 组织本位币与单元格币种相同，且流程和审计线索命中时锁定
            if (StringUtils.isNotEmpty(selfC) && selfC.equals(currency) && checkEcLock(process, audittrial)) {
                return true;
            }
            Set<String> atCWPNums = _ctx.getEffCombChecker().getAtCWPNums();
            List<String> processList = Arrays.asList("EIRpt","IRpt");
            // Exemption for change type BBOY01, which applies to EIRpt or IRpt with EntityInput,
            // or to ERAdj with an audit trail in atCWPNums. Since && binds tighter than ||, BBOY01
            // is required for both cases.
            if("BBOY01".equals(changeType) && (processList.contains(process) &&
                    "EntityInput".equals(audittrial) || (atCWPNums.contains(audittrial) && "ERAdj".equals(process)))){
                return false;
            }
            Set<String> specialCTNumbers = _ctx.getEffCombChecker().getSpecialCTNumbers();
            IDNumberTreeNode org1 = getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
            IDNumberTreeNode scene = getMember(DimTypesEnum.SCENARIO.getNumber(),
                    comb.get(DimTypesEnum.SCENARIO.getNumber()));
            IDNumberTreeNode year = getMember(DimTypesEnum.YEAR.getNumber(), comb.get(DimTypesEnum.YEAR.getNumber()));
            IDNumberTreeNode period = getMember(DimTypesEnum.PERIOD.getNumber(), comb.get(DimTypesEnum.PERIOD.getNumber()));
            // These are the currencies the entity converts into for this scenario, year and
            // period; membership decides the branch below.
            Set<String> cys = ConvertServiceHelper.getAllConvertTargetCurNumSet(getModelId(), scene.getId(), year.getId(), period.getId(), org1.getId());
            // 单元格币种为本位币或者参与转换的目标币种
            if("PC".equals(currencyNum) || cys.contains(currencyNum)) {
                if("RAdj".equals(process) && atCWPNums.contains(audittrial)) {
                    return false;
                }
                boolean isBfly = "BFLY".equals(changeType);
                // Special change types and BFLY get further exemptions; anything that passes them
                // is locked. Example: currency PC, change type BFLY, process IRpt, audit trail
                // EntityInput, own currency not PC. There is no own-currency lock, it is not
                // BBOY01, not RAdj and not ERAdj, so the BFLY rule returns false.
                if(specialCTNumbers.contains(changeType) || isBfly) {
                    if(atCWPNums.contains(audittrial) && "ERAdj".equals(process)) {
                        return false;
                    }
                    if (isBfly && processList.contains(process) && "EntityInput".equals(audittrial)) {
                        return false;
                    }
                    // Holds only when the cell currency is PC and PC is not among the target
                    // currencies.
                    if(processList.contains(process) && "EntityInput".equals(audittrial) && !cys.contains(currencyNum)) {
                        return false;
                    }
                }
                return true;
            } else {
                if(specialCTNumbers.contains(changeType) && processList.contains(process)
                        && "EntityInput".equals(audittrial) && cys.contains(currencyNum)){
                    return true;
                }
            }

        } else {
            // Only the own-currency rule is kept here. The second value returned by
            // TransMemberUtil for this process and currency is compared with the entity's
            // currency.
            if (comb != null) {
                String process = comb.get(DimTypesEnum.PROCESS.getNumber());
                String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
                String atNumber = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
                kd.fi.bcm.common.Pair<String, String> pair= TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgNode.getId(), process, currency, 0L, 0L);
                currency = pair.p2;
                if(currency.equals(orgNode.getCurrency()) && checkEcLock(process, atNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断流程与审计线索的组合是否需要锁定
     * @param process 流程
     * @param atNumber 审计线索
     * @return 是否锁定
     */
    private boolean checkEcLock(String process, String atNumber) {
        // Locks IRpt with EntityInput, or RAdj with an audit trail in atCWPNums; every other
        // pairing stays open.
        return ("IRpt".equals(process) && "EntityInput".equals(atNumber)) || ("RAdj".equals(process) && _ctx.getEffCombChecker().getAtCWPNums().contains(atNumber));
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode();
    }

    /**
     * 根据组织维度成员 id 获取机构的币种和机构的上级币种
     * @param orgId 组织id
     * @return 组织币种编码和上级组织币种编码
     */
    private Pair<String, String> getCurrencyNumberDynaByOrgId(long orgId) {
        IDNumberTreeNode org1 = findNodeById(DimTypesEnum.ENTITY.getNumber(), orgId);
        // Returns own currency first and parent currency second; the parent is read without a null
        // check, so the entity needs a parent node.
        return new Pair<String, String>(org1.getCurrency(), org1.getParent().getCurrency());
    }
}
