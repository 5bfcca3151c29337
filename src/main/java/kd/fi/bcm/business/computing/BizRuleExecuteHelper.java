/*
 * Runs business rules for a batch of organisations and processes. findBizRuleIdListMapByProcess
 * first groups the enabled, undeleted rule ids allocated to each requested process. executeBizRule
 * then builds a BizRuleExecParam from the entity, scenario, year, period, currency and process
 * members for each organisation and process that has rules. It starts those rules asynchronously
 * through BizRuleExecStarter.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

public class BizRuleExecuteHelper {
    private static final Log log = LogFactory.getLog(BizRuleExecuteHelper.class);

    /**
     * 按组织和流程运行业务规则
     * @param processIdList 需要运行的流程
     * @param currencyId 币种id，为0时取组织的单体币种
     */
    public static void executeBizRule(long modelId,List<Long> orgIdList,long sceneId,long yearId,long periodId, List<Long> processIdList, long currencyId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<Long, List<Long>> process2ruleIdMap = findBizRuleIdListMapByProcess(modelId, processIdList);
        for (Long orgId : orgIdList) {
			IDNumberTreeNode entityMemberNode = MemberReader.findEntityMemberById(modelNumber,orgId);
			// An id of -1 from the member lookup means the org is not found in this model, so it
			// is logged and skipped.
			if (entityMemberNode.getId() == -1L) {
				log.error("BCM_Intelligent_scheduling_ORG, org is not exit, continue next, orgId = {}", orgId);
				continue;
			}
			String entityNumber = entityMemberNode.getNumber();
			//币种默认取单体币种
			String currencyNumber;
			// Currency id 0 and the multi-column codes EC and DC all resolve to the entity's own
			// currency; any other id is used as given. For example, a currencyId for DC on an org
			// whose currency is CNY yields CNY.
			if (currencyId == 0L) {
				currencyNumber = entityMemberNode.getCurrency();
			} else {
				currencyNumber = MemberReader.findCurrencyMemberById(modelNumber, currencyId).getNumber();
				//多栏币
				if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
					currencyNumber = entityMemberNode.getCurrency();
				}
			}
			// The currency node is looked up by number so that its id matches the number finally
			// chosen.
			IDNumberTreeNode currencyMemberNode = MemberReader.findCurrencyMemberByNum(modelNumber,currencyNumber);
			IDNumberTreeNode sceneMemberNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
			String sceneNumber = sceneMemberNode.getNumber();
			IDNumberTreeNode yearMemberNode=MemberReader.findFyMemberById(modelNumber,yearId);
			String yearNumber = yearMemberNode.getNumber();
			IDNumberTreeNode periodMemberNode=MemberReader.findPeriodMemberById(modelNumber,periodId);
			String periodNumber = periodMemberNode.getNumber();
			for (Long processId : processIdList) {
				List<Long> bizRuleIds = process2ruleIdMap.get(processId);
				// Processes with no allocated, enabled rules are logged and skipped.
				if (bizRuleIds == null) {
					log.error("BCM_Intelligent_scheduling_PROCESS, process no biz rules, continue next, processId = {}", processId);
					continue;
				}
				// A new param is built for each org and process, so each asynchronous run gets its
				// own parameters.
				BizRuleExecParam param=new BizRuleExecParam(modelNumber);
				param.addCommonParamPair(PresetConstant.ENTITY_DIM,orgId,entityNumber);
				param.addCommonParamPair(PresetConstant.SCENE_DIM,sceneId,sceneNumber);
				param.addCommonParamPair(PresetConstant.FY_DIM,yearId,yearNumber);
				param.addCommonParamPair(PresetConstant.PERIOD_DIM,periodId,periodNumber);
				param.addCommonParamPair(PresetConstant.CURRENCY_DIM,currencyMemberNode.getId(),currencyNumber);
				IDNumberTreeNode processMemberNode = MemberReader.findProcessMemberById(modelNumber,processId);
				param.addCommonParamPair(PresetConstant.PROCESS_DIM,processId,processMemberNode.getNumber());
				// The three-argument overload runs non-debug and asynchronously, so this method
				// returns before the rules finish.
				BizRuleExecStarter.execBizRule(bizRuleIds,param,false);
			}
        }
    }

    private static Map<Long, List<Long>> findBizRuleIdListMapByProcess(long modelId, List<Long> processIdList) {
        Map<Long, List<Long>> process2ruleIdMap = new HashMap<>(16);
        QFBuilder qf =new QFBuilder();
		qf.add("model.id","=",modelId);
		qf.add("bizrule.status","=","1");//只查询状态可用的规则
		qf.add("member","in",processIdList);
		qf.add(new QFilter("bizrule.deletestatus","=",false));
        // loadFromCache returns a map keyed by id, and only its values are used.
        Collection<DynamicObject> rules = BusinessDataServiceHelper.loadFromCache("bcm_bizrulealloprocess", "member, bizrule.id", qf.toArray()).values();
        for (DynamicObject rule : rules) {
            long processId = rule.getLong("member");
            // Rule ids are grouped by process member id. A process with no rows gets no key, which
            // executeBizRule treats as having no rules.
            List<Long> ruleIds = process2ruleIdMap.get(processId);
			if (ruleIds == null) {
				ruleIds = new ArrayList<>(10);
			}
            ruleIds.add(rule.getLong("bizrule.id"));
            process2ruleIdMap.put(processId, ruleIds);
        }
        return process2ruleIdMap;
    }
}
