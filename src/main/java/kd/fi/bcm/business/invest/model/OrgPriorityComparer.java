/*
 * Decides which child organizations of a holding-company node count for a given model, scenario,
 * year and period. Effectiveness comes from the merge structure. Among effective orgs sharing a
 * number, the first id in the change-type ordering wins. reset must run before any other method,
 * and both results are computed lazily and cached until the next reset.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;

public class OrgPriorityComparer {
	
	private IDNumberTreeNode unitHolderNode;  // 持股企业

	private FilterOrgStructParam orgParam;

	private Set<Long> effectiveOrgSet;

	private Map<String, Set<Long>> priorOrgMap;

	public void reset(long modelId, long sceneId, long yearId,long periodId, IDNumberTreeNode unitHolderNode){
		this.unitHolderNode = unitHolderNode;
		this.orgParam = new FilterOrgStructParam(modelId, sceneId, yearId, periodId);
		// Clearing the caches makes the next lookup recompute for the new node and parameters.
		this.effectiveOrgSet = null;
		this.priorOrgMap = null;
	}

	public boolean isEffectiveOrg(long orgId){
		return getEffectiveOrgSet().contains(orgId);
	}

	public boolean isHighestPriorityOrg(String orgNum, long orgId){
		Set<Long> priorList;
		// When there is no priority list for the number, the org only needs to be effective.
		if(CollectionUtil.isEmpty(priorList = getPriorOrgMap().get(orgNum))){
			return isEffectiveOrg(orgId);
		}
		// Only the first id in the ordered set wins; for example, a set [12, 7] accepts 12 and
		// rejects 7.
		return priorList.iterator().next() == orgId;
	}

	public void forEach(BiConsumer<String, IDNumberTreeNode> action){
		for (IDNumberTreeNode child : unitHolderNode.getAllChildren()) {
			// Only the winning org for each number reaches the action.
			if(isHighestPriorityOrg(child.getNumber(), child.getId())){
				action.accept(child.getNumber(), child);
			}
		}
	}

	public Set<Long> getEffectiveOrgSet(){
		if(this.effectiveOrgSet == null) {
			this.effectiveOrgSet = EntityVersioningUtil
					.filterEffectiveOrgByMergeStruct(this.orgParam, this.unitHolderNode.getAllChildrenIds()).keySet();
		}
		return this.effectiveOrgSet;
	}

	public Map<String, Set<Long>> getPriorOrgMap(){
		if(this.priorOrgMap == null) {
			Set<Long> effectOrgSet = getEffectiveOrgSet();
			// The ordering call takes the model number, so the id is resolved to it first.
			String modelNum = MemberReader.findModelNumberById(orgParam.getModelId());
			this.priorOrgMap = EntityVersioningUtil.sortOrgByChangeType(modelNum, null,
					effectOrgSet, orgParam.getEffRecordDictionary(),true);
		}
		return this.priorOrgMap;
	}
}
