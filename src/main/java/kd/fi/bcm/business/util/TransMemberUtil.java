/*
 * Decides which organisation number and currency a member should be translated to. The choice
 * depends on the entity node's place in the entity tree, the process number and the requested
 * currency code. Currency comes from the node itself or from its parent. The organisation number
 * is replaced through OrgRelaMembSupplier for processes in p_CList. The same process lists drive
 * the org-by-process currency tables and the predicates isPCByProcess and isSpecialEntity.
 * E-prefixed process numbers can be folded onto their plain counterparts by position.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

public class TransMemberUtil {
	/**
	 * Processes whose currency is taken from the parent entity. This list is p_CList plus Rpt,
	 * IRpt and RAdj. For those three, the currency follows the parent while the organisation
	 * number stays the entity's own.
	 */
	private static final List<String> pcProList = Collections
			.unmodifiableList(Arrays.asList("CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt",
					"RAdj", "TARPT", "TADJ", "TRpt", "EIT", "ECF", "EICA", "EOE", "EOther"));

	/**
	 * Processes whose organisation number is resolved through OrgRelaMembSupplier instead of the
	 * entity's own number.
	 */
	private static final List<String> p_CList = Collections.unmodifiableList(Arrays.asList("CCTotal", "CCADJ", "CC",
			"EJE", "PRPT", "CADJ", "ARPT", "ADJ", "TARPT", "TADJ", "TRpt", "EIT", "ECF", "EICA", "EOE", "EOther"));
	/**
	 * EProcess 用于将 ERpt 之类的过程节点按位置映射为 NEProcess 中 Rpt 这种节点
	 */
	private static final List<String> EProcess = Arrays.asList("ERpt", "EIRpt", "ERAdj");

	/**
	 * Must stay aligned index by index with EProcess, since toNEProcess maps by position.
	 */
	public static final List<String> NEProcess = Arrays.asList("Rpt", "IRpt", "RAdj");



	/**
	 * @param modelId 模型id
	 * @param orgId 实体id
	 * @param bpNum 流程号
	 * @param curNum 币种号
	 */
	@SDKMark
	public static Pair<String,String> transOrgAndCurbyOrgId(long modelId, long orgId, String bpNum, String curNum,long fyearId,long periodId) {

		// Looks up the entity node by id within the model's number, then applies the shared
		// translation rules.
		IDNumberTreeNode numberTreeNode = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), DimTypesEnum.ENTITY.getNumber(), orgId);
		return TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, curNum);
	}



	@SdkDeprecated
	public static Pair<String,String> transOrgAndCurbyOrgId(String modelNum, long orgId, String bpNum, String curNum,long fyearId,long periodId) {
		IDNumberTreeNode numberTreeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), orgId);
		// The model id is read from the found node, because this overload only receives the model
		// number.
		long modelId = numberTreeNode.getModelId();
		return getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, curNum);
	}

	
	public static Pair<String, String> getTransOrgAndCurbyOrgId(IDNumberTreeNode numberTreeNode, long modelId,
			String bpNum, String curNum) {
		String tagCurNum = null;
		String tagOrgNum = null;
		String orgNumber = numberTreeNode.getNumber();

        // A root node has no parent currency to fall back on. Translation currency codes become
        // the node's own currency, and the organisation stays unchanged.
        if( numberTreeNode.getParent() == null){
            tagCurNum = CurrencyTool.isTransCurrency(curNum) ? numberTreeNode.getCurrency() : curNum;
			tagOrgNum = orgNumber;
        }else if("Entity".equals(numberTreeNode.getParent().getNumber())){
			// For a direct child of "Entity", DC, EC and PC all resolve to the node's own
			// currency.
			tagCurNum = "DC".equals(curNum) || "EC".equals(curNum)||"PC".equals(curNum)? numberTreeNode.getCurrency() : curNum;
			tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
		}else {
            if("DC".equals(curNum)){
                // Under a deeper parent, DC in a parent-currency process uses the parent's
                // currency. For example, DC with CC gives the parent's currency and a
                // supplier-resolved organisation, while DC with a process outside pcProList keeps
                // the node's currency and number.
                if(pcProList.contains(bpNum)){
                    tagCurNum = numberTreeNode.getParent().getCurrency();
					tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
				}else {
                    tagCurNum = numberTreeNode.getCurrency();
                    tagOrgNum = orgNumber;
				}
			}else if("EC".equals(curNum)){
                tagCurNum = numberTreeNode.getCurrency();
				tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
			}else if ("PC".equals(curNum)){
                tagCurNum = numberTreeNode.getParent().getCurrency();
				tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
			}else{
                // Any other currency code is passed through unchanged. Only the organisation
                // number may be remapped.
                tagCurNum = curNum;
				tagOrgNum = getOrgNumber(bpNum, numberTreeNode, modelId);
			}
		}
		
		return new Pair<String, String>(tagOrgNum, tagCurNum);
	}

	public static String getOrgNumber(String bpNum, IDNumberTreeNode numberTreeNode, long modelId) {
		String tagOrgNum = null;
		String orgNumber = numberTreeNode.getNumber();
		// Processes outside p_CList keep the entity's own number. Those inside it are mapped
		// through a supplier built from the node id, number and model.
		if (!p_CList.contains(bpNum)) {
			tagOrgNum = orgNumber;
		}else{
			OrgRelaMembSupplier supplier = new OrgRelaMembSupplier(numberTreeNode.getId(),orgNumber, modelId);
			tagOrgNum = supplier.access(orgNumber);
		}
		return tagOrgNum;
	}
	
	public static Table<Long ,String, String> getCurrencyTableByOrgIdAndProNum(Set<Long> orgIdSet, Set<String> proNumSet, String modelnumber){
		Table<Long ,String, String> orgProCurrencyTable = HashBasedTable.create();
		// With no processes, the table stays empty and no nodes are looked up.
		if(CollectionUtils.isNotEmpty(proNumSet)) {
			Map<Long,String> orgECCurrencyMap = getOrgECCurrencyByOrgId(orgIdSet, modelnumber);
			Map<Long,String> orgPCCurrencyMap = getOrgPCCurrencyByOrgId(orgIdSet, modelnumber);
			for(String proNum:proNumSet) {
				// Each process column is filled from one map: parent currencies for pcProList
				// processes, own currencies otherwise.
				if(isPCByProcess(proNum)){
					for(Map.Entry<Long, String> entry:orgPCCurrencyMap.entrySet()) {
						Long orgId = entry.getKey();
						// Null currencies are skipped, because a Guava HashBasedTable rejects null
						// values.
						if(orgPCCurrencyMap.get(orgId)!=null) {
							orgProCurrencyTable.put(orgId, proNum, entry.getValue());
						}
					}
				}else {
					for(Map.Entry<Long, String> entry:orgECCurrencyMap.entrySet()) {
						Long orgId = entry.getKey();
						String value = entry.getValue();
						if(value!=null) {
							orgProCurrencyTable.put(orgId, proNum, value);
						}
					}
				}
			}
		}
		return orgProCurrencyTable;
	}
	
	public static Map<Long,String> getOrgECCurrencyByOrgId(Set<Long> orgIdSet, String modelnumber){
		Map<Long,String> result = new HashMap<Long,String>(16);
		if(CollectionUtils.isNotEmpty(orgIdSet)) {
			for(Long orgId:orgIdSet) {
				IDNumberTreeNode numberTreeNode = BcmThreadCache.findNodeById(modelnumber, DimTypesEnum.ENTITY.getNumber(), orgId);
				// Keyed by the node's id as returned from the tree, mapping to the entity's own
				// currency.
				result.put(numberTreeNode.getId(), numberTreeNode.getCurrency());
			}
		}
		return result;
	}

    public static Map<Long,String> getOrgPCCurrencyByOrgId(Set<Long> orgIdSet, String modelnumber){
        Map<Long,String> result = new HashMap<Long,String>(16);
        if(CollectionUtils.isNotEmpty(orgIdSet)) {
            for(Long orgId : orgIdSet) {
                IDNumberTreeNode numberTreeNode = BcmThreadCache.findNodeById(modelnumber, DimTypesEnum.ENTITY.getNumber(), orgId);
				IDNumberTreeNode parent = numberTreeNode.getParent();
				// Root entities have no parent, so their own currency stands in for the parent
				// currency.
				if(parent != null){
					result.put(numberTreeNode.getId(), parent.getCurrency());
				} else {
					result.put(numberTreeNode.getId(), numberTreeNode.getCurrency());
				}
            }
        }
        return result;
    }


	/**
	 * 判断流程是否以父级币（PC）为准，传入为空时返回 false
	 */
	public static boolean isPCByProcess(String proNum) {
		if (StringUtils.isNotEmpty(proNum)) {
			return pcProList.contains(proNum);	
		}
		return false;
	}
	
	/**
	 * True only for a non-empty process number found in p_CList, the processes whose organisation
	 * number gets remapped.
	 */
	public static boolean isSpecialEntity(String proNum) {
		if (StringUtils.isNotEmpty(proNum)) {
			return p_CList.contains(proNum);	
		}
		return false;
	}


	public static String toNEProcess(String number){
		// For example, "EIRpt" sits at index 1 of EProcess and maps to "IRpt". Numbers not in
		// EProcess, including null, come back as given.
		if(EProcess.contains(number)){
			return NEProcess.get(EProcess.indexOf(number));
		}
		return number;
	}


	/**
	 * Rewrites the set in place, so it must be mutable. Each E-prefixed member found is removed
	 * and replaced by its counterpart at the same index.
	 */
	public static void toNEProcess(Set<String> numbers){
		if(CollectionUtils.isNotEmpty(numbers)) {
			for (String e : EProcess) {
				if (numbers.remove(e)) {
					numbers.add(NEProcess.get(EProcess.indexOf(e)));
				}
			}
		}
	}


}
