/*
 * Runs the model's invest-only business rules for one organisation and period described by an
 * InvRelationRuleContext. excBizRule builds a BizRuleExecParam whose common dimension pairs come
 * from the context (entity, year, period, scenario), the entity's own currency and the EIRpt
 * process member. It then loads the default invest-only rules that have content, creates execution
 * records for them and hands the parameter and records to InvestServiceHelper.excRule.
 * getCalcTypeWay turns the context's static and dynamic flags into a CalcTypeWayEnum code that
 * travels with the parameter as a string.
 */
package kd.fi.bcm.business.invest.invratio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationRuleContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;

public class InvRelationExcRuleService {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvRelationExcRuleService.class);

    /**
     * Context that supplies the model, organisation, period and calculation flags; every method
     * reads it and none changes it.
     */
    protected InvRelationRuleContext ctx;

    public InvRelationExcRuleService(InvRelationRuleContext context) {
        this.ctx = context;
    }

    /**
     * Each dimension pair is added as an id plus a number. The currency pair does not come from
     * the context but from the currency of the organisation's entity node, so rules run in the
     * entity's own currency. The process argument is a Process dimension member number, looked up
     * by number in the model.
     */
    private BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), ctx.getOrgUnitNumber());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), orgnode.getCurrency());
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), ctx.getOrgUnitNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFyId(), ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriodId(), ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenarioId(), ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }

    /**
     * Returns the execution records created for the rules, or an empty Object array when the query
     * finds no invest-only default rules.
     */
    public Object[] excBizRule() {
        BizRuleExecParam param = getBizRuleExecParam("EIRpt");
        Collection<DynamicObject> allocateRecords = BizRuleServiceHelper.getDefaultBizRules(ctx.getModelNum(),
                (QFBuilder f)-> f.add("bizrule.executetype","in",BizRuleExecuteTypeEnum.INVEST_ONLY.getCode()),null);
        List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
        List<Long> bizRuleIds = new ArrayList<>(10);
        // Rules with empty content are skipped, and bizRuleList and bizRuleIds are filled together
        // so each id lines up with its pair.
        allocateRecords.forEach(e->{
            String content = e.getString("bizrule.content");
            if (StringUtils.isNotEmpty(content)) {
                bizRuleList.add(Pair.onePair(e.getLong("bizrule.id"), content));
                bizRuleIds.add(e.getLong("bizrule.id"));
            }
        });
        if (CollectionUtils.isEmpty(allocateRecords)) {
            return Collections.emptyList().toArray();
        }
        // Execution records are created from the ids and the still-bare param, before the rule
        // list, execute type and calc settings are set on it.
        DynamicObject[] records = BizRuleExecStarter.createExecRecord(bizRuleIds, param, ctx.getModelId());
        param.setBizRuleList(bizRuleList);
        param.setExecuteType(BizRuleExecuteTypeEnum.INVEST_ONLY);
        // Both calc settings are passed as strings; for example, calcType 1 becomes "1".
        param.setProperty("calcType", Integer.toString(ctx.getCalcType()));
        int calcTypeWay = getCalcTypeWay();
        param.setCalcTypeWay(String.valueOf(calcTypeWay));
        List<BizRuleExecParam> excuteParams = new ArrayList<>();
        excuteParams.add(param);
        // The same param is passed on its own and also as the only element of the list.
        InvestServiceHelper.excRule(param, records, excuteParams);
        return records;
    }

    /**
     * 获取计算方式【静态股比、动态股比、全部】
     * @return 计算方式编码
     */
    private int getCalcTypeWay() {
        // If exactly one flag is set, that mode is chosen; if both are set or both are cleared,
        // the result is ALL. For example, static true and dynamic false gives 0, true and true
        // gives 2, and false and false also gives 2.
        boolean calcStaticstock = ctx.isCalcStaticstock();
        boolean calcdynamicStock = ctx.isCalcdynamicStock();
        if (calcStaticstock && !calcdynamicStock){
            return CalcTypeWayEnum.STATICSTOCK.getCode();
        }
        if (!calcStaticstock && calcdynamicStock){
            return CalcTypeWayEnum.DYNAMICSTOCK.getCode();
        }
        return CalcTypeWayEnum.ALL.getCode();
    }
    /**
     * 计算方式-枚举类
     */
    public enum CalcTypeWayEnum {
        // 静态股比
        STATICSTOCK(0, new MultiLangEnumBridge("静态股比","InvRelationExcRuleService_1","fi-bcm-common")),
        // 动态股比
        DYNAMICSTOCK(1, new MultiLangEnumBridge("动态股比","InvRelationExcRuleService_2","fi-bcm-common")),
        // 全部
        ALL(2, new MultiLangEnumBridge("全部","InvRelationExcRuleService_3","fi-bcm-common"));

        /**
         * Numeric code (0, 1 or 2) that getCalcTypeWay returns and excBizRule sends on as a
         * string.
         */
        private int code;
        private MultiLangEnumBridge name;

        CalcTypeWayEnum(int code, MultiLangEnumBridge  name) {
            this.code = code;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        /**
         * The display name is resolved through loadKDString on every call rather than being stored
         * as text.
         */
        public String getName() {
            return name.loadKDString();
        }
    }
}
