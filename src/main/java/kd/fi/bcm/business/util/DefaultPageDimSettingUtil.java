/*
 * Reads the per-template, per-organization page dimension selections stored in bcm_pageselect and
 * compares them with template definitions and member data. getPageDimSetting, used by several
 * methods here, always adds org 0 to the requested organizations, so rows stored under org 0 act
 * as template-wide defaults beside org-specific rows. getOrgIdAndNotEc and checkAudit both split
 * rows that way: org-specific rows are checked first, and org 0 defaults are applied only where no
 * own row exists, per organization in the first and per organization and template in the second.
 * Template member ranges are expanded into concrete member ids through MembRangeItem before any
 * comparison.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PageDimSelectTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

import org.apache.commons.collections.CollectionUtils;

public class DefaultPageDimSettingUtil {
	/**
	 * Returns true as soon as some stored selection for a dimension falls outside the members the
	 * template now allows for it; false when the template is not saved by dimension, has no stored
	 * rows, or every stored member is still covered.
	 */
	public static boolean isChangeforPageSetting(TemplateModel template) {
		if(!(template.isSaveByDim())) {
			return false;
		}
		
		    // The query has no org or type condition, so rows of every organization and selection
		    // type for the template are pooled per dimension.
		    QFilter qFilter = new QFilter("template", "=", template.getId());
		    DynamicObjectCollection pageSelects =
			  QueryServiceHelper.query("bcm_pageselect", "org.id,template.id,member,dimension.number", new QFilter[] { qFilter }, "id");
		    
		    if(CollectionUtils.isNotEmpty(pageSelects)) {
		        // Dimension number to the set of member ids stored for it; a member stored for
		        // several organizations is kept once.
		        Map<String,Set<Long>> dimMemberRelations = new HashMap<>(16);
		        
		        pageSelects.forEach(e->{
		        	String dimensionNumber = e.getString("dimension.number");
		        	if(Objects.isNull(dimMemberRelations.get(dimensionNumber))){
		        		dimMemberRelations.put(dimensionNumber, new HashSet<>(16));
		        	}
		        	
		        	dimMemberRelations.get(dimensionNumber).add(e.getLong("member"));
		        });
		        
			    List<PageDimensionEntry> pageDimensionEntries = template.getPageDimensionEntries();
			    // ids is reused: it is cleared before each entry so one dimension's expanded range
			    // never counts toward another's.
			    Set<Long> ids = new HashSet<>(16);
			    
			    if(CollectionUtils.isNotEmpty(pageDimensionEntries)) {
			    	for (final PageDimensionEntry pageDimEntry : pageDimensionEntries) {
						String dimNum = pageDimEntry.getDimension().getNumber();
						
						// Dimensions with no stored rows, and entries with no members, are skipped
						// and can never report a change.
						if(!Objects.isNull(dimMemberRelations.get(dimNum))) {
							List<Member> pMembers = pageDimEntry.getMembers();
							
							if(CollectionUtils.isNotEmpty(pMembers)) {
							  String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(pageDimEntry.getDimension().getNumber());
							    ids.clear();
							    
							  pMembers.forEach(e->{
							    	// Each template member is expanded by its scope into concrete
							    	// members (false marks a plain member, not a property).
							    	// Example: stored {10, 11}, range expands to {10, 12}; 11 is
							    	// missing, so the method returns true.
							    	new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), false, template.getModelId()).matchItems(item -> ids.add(item.getId()));
							    });
							  
							  if(!ids.containsAll(dimMemberRelations.get(dimNum))) { return true;}
							}
						}
			    	}
			    }
			    
			    // Property-based page entries are checked the same way, with the range built from
			    // member properties (true flag).
			    List<PageDimPropEntry> pagePropEntries = template.getPagePropEntries();
			
			    if(CollectionUtils.isNotEmpty(pagePropEntries)) {
			    	for (PageDimPropEntry pageDimPropEntry : pagePropEntries) {
			    		String dimNum = pageDimPropEntry.getDimension().getNumber();
			    		
			    		if(!Objects.isNull(dimMemberRelations.get(dimNum))) {
			    		  List<MembProperty> allMembProperties = pageDimPropEntry.getAllMembProperties();
			    		  
			    		  if(CollectionUtils.isNotEmpty(allMembProperties)) {
			    		    ids.clear();
			    		    
			    		    String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(pageDimPropEntry.getDimension().getNumber());
			    		    allMembProperties.forEach(e->{
			    		    	new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), true, template.getModelId()).matchItems(item -> ids.add(item.getId()));
			    		    });
			    		 
			    		    if(!ids.containsAll(dimMemberRelations.get(dimNum))) { return true; }
			    		  }
			    		}
			    	}
			    }
		    }
		  
		return false;
	}
	
	/**
	 * Fetches rows for templateIds and for orgidList plus org 0, limited to one selection type;
	 * curFilter, when non-null, is ANDed on. The org list is copied, so the caller's collection is
	 * not changed. Rows come back sorted by id.
	 */
	public static DynamicObjectCollection getPageDimSetting(Collection<Long> templateIds, final Collection<Long> orgidList,
			              QFilter curFilter, char type) {
		QFilter filter = new QFilter("template", "in", templateIds);
		Set<Long> orgSet = new HashSet<>(orgidList);
		orgSet.add(0l);
		
		filter.and("org", "in", orgSet);
		filter.and("type", "=", type);
		
		if(!Objects.isNull(curFilter)) {filter.and(curFilter);}
		
		return QueryServiceHelper.query("bcm_pageselect","org.id,template.id,member,dimension.number", filter.toArray(),"id");
	}
	
	/**
	 * Maps dimension number to the selected member for one template and organization, using
	 * selections of type '1'. With no stored rows it falls back to the template's filter
	 * dimensions; a dimension whose range expands to nothing is left out of the map.
	 */
	public static Map<String, Long> getFilterDimSetting(Long modelId, Long templateId,Long orgId, QFilter curFilter) {
		QFilter filter = new QFilter("template", "=", templateId);
		Set<Long> orgSet = new HashSet<>(2);
		orgSet.add(0l);
		orgSet.add(orgId);
		
		filter.and("org", "in", orgSet);
		filter.and("type", "=", '1');
		
		if(!Objects.isNull(curFilter)) {filter.and(curFilter);}
		
		// Rows for org 0 and for orgId fill one map. Rows are read in org order, so if both exist
		// for a dimension, the orgId row is read last and wins.
		DynamicObjectCollection pageSetColls = QueryServiceHelper.query("bcm_pageselect","org.id,member,dimension.number", filter.toArray(), "org.id");
		
		Map<String, Long> result = new HashMap<>(10);
		
		if(CollectionUtils.isEmpty(pageSetColls)) {
			TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(templateId);
			List<FilterDimensionEntry> filterDimensionEntries = templateModel.getFilterDimensionEntries();
			
			for (FilterDimensionEntry filterDimensionEntry : filterDimensionEntries) {
				List<Long> ids = new ArrayList<>(16);
				
				for (Member e : filterDimensionEntry.getMembers()) {
					new MembRangeItem(e.getDimension().getMemberEntityNumber(), e.getId(), e.getNumber(), e.getScope(), false, modelId).matchItems(item -> ids.add(item.getId()));
				}
				
				// Only the first expanded id is kept, e.g. a range expanding to [41, 42] yields
				// 41.
				if(!ids.isEmpty()) {result.put(filterDimensionEntry.getDimension().getNumber(), ids.get(0));}
			}
		}else {
		  for (DynamicObject setting: pageSetColls) {
			  result.put(setting.getString("dimension.number"), setting.getLong("member"));
		  }
		}
		
		return result;
	}
	
	/**
	 * Returns, per organization, the templates whose stored currency page selection differs from
	 * the organization's own currency. DC and EC selections are excluded in the query, and an
	 * empty org list returns an empty map at once.
	 */
	public static Map<Long, Set<Long>> getOrgIdAndNotEc(String cube, Collection<Long> orgs,Collection<Long> templatIds) {
		List<Long> orgIds = new ArrayList<>(orgs);
		Map<Long, Set<Long>> orgAndTemplates = new HashMap<>(16);
		
		if (CollectionUtils.isEmpty(orgIds)) {return orgAndTemplates;}
		
		Long dcId = MemberReader.findCurrencyMemberByNum(cube, "DC").getId();
		Long ecId = MemberReader.findCurrencyMemberByNum(cube, "EC").getId();
		QFilter curFilter = new QFilter("member","not in", new long[] {ecId,dcId});
		curFilter.and("dimension.number","=", "Currency");
		
		DynamicObjectCollection pageDimSetting = getPageDimSetting(templatIds, orgIds, curFilter, PageDimSelectTypeEnum.PAGEDIM.index);
		
		if(CollectionUtils.isEmpty(pageDimSetting)) {return orgAndTemplates;}
		
		Map<Long, Long> map = new HashMap<>(16);
		List<DynamicObject> dyos = new ArrayList<>(pageDimSetting.size());
		// Rows with member 0 are ignored; org 0 rows become a template-to-currency default map,
		// and other rows are checked per organization below.
		pageDimSetting.forEach(e->{if(e.getLong("member") != 0l) {
			if(e.getLong("org.id") == 0l) {
				map.put(e.getLong("template.id"), e.getLong("member"));}else {dyos.add(e);}
		}});
		
		Map<Long, Long> orgAndCurrency = new HashMap<>(16);
		
		// The currency is found through the currency number on the organization's entity member;
		// organizations whose entity or currency member is not found get no entry here and are
		// never reported.
		orgIds.forEach(id->{
			IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(cube, id);
			
			if(treeNode != IDNumberTreeNode.NotFoundTreeNode) {
				IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(cube, treeNode.getCurrency());
				
				if(currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
					orgAndCurrency.put(id, currencyNode.getId());
				}
			}
		});
		
		for(DynamicObject pageSelect : dyos){
			Long currencyMemberId = pageSelect.getLong("member");
			Long  orgId = pageSelect.getLong("org.id");
			
			// The organization leaves orgIds on its first own row, before the currency checks, so
			// the org 0 defaults below are not applied to it for any template, including templates
			// it has no own row for.
			orgIds.remove(orgId);
			
			if(orgAndCurrency.get(orgId) == null) {continue;}
			
			if(currencyMemberId.equals(orgAndCurrency.get(orgId))) {continue;}
			
			if(orgAndTemplates.containsKey(orgId)){
				orgAndTemplates.get(orgId).add(pageSelect.getLong("template.id"));
			}else{
				Set<Long> templates = new HashSet<>();
				templates.add(pageSelect.getLong("template.id"));
				orgAndTemplates.put(orgId, templates);
			}
		}
		
		// Remaining organizations are compared with each template's org 0 default. Example: org 5
		// has currency id 100 and template 7 defaults to 200, so org 5 maps to {7}; with a default
		// of 100 template 7 is left out, and an org with no differing template gets no entry.
		if(!orgIds.isEmpty()) {
			orgIds.forEach(id->{
				Set<Long> idSet = new HashSet<>(16);
				Long currencyId = orgAndCurrency.get(id);
				
				if(Objects.isNull(currencyId)) {return;}
				
				templatIds.forEach(templatId->{
					if(map.get(templatId) == null) {return;}
					
					if(!currencyId.equals(map.get(templatId))) {idSet.add(templatId);}
				});
				
				if(!idSet.isEmpty()) {orgAndTemplates.put(id, idSet);}
			});
		}
		
		return orgAndTemplates;
	}
	
	/**
	 * Groups PAGEDIM selections by the key "templateId_orgId"; org 0 rows keep their own key such
	 * as "7_0". With isExcel each value is a list of the nodes DataCollectUtil.getDefautMem
	 * returns, otherwise their names joined by commas in row id order, e.g. "A,B". Empty template
	 * or org input returns an empty map.
	 */
	public static Map<String, Object> getAllselectPagesByCondition(String modelNumber, List<Long> templateIds, Set<Long> orgidList, boolean isExcel) {
		Map<String, Object> tempOrgMap = new HashMap<>(16);
		if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(orgidList)) {
			return tempOrgMap;
		}
		
		DynamicObjectCollection pageDimSetting = getPageDimSetting(templateIds, orgidList, null, PageDimSelectTypeEnum.PAGEDIM.index);
		
		if (CollectionUtils.isNotEmpty(pageDimSetting)) {
			long orgId = 0;
			
			for (DynamicObject dy : pageDimSetting) {
				orgId = dy.getLong("org.id");
				long tempId = dy.getLong("template.id");
				long memId = dy.getLong("member");
				String dimnum = dy.getString("dimension.number");
				
				IDNumberTreeNode treeNode = DataCollectUtil.getDefautMem(modelNumber, dimnum, memId);
				
				String key = tempId + "_" + orgId;
				if (isExcel) {
					if(tempOrgMap.get(key) == null) {
						tempOrgMap.put(key, new ArrayList<>(16));
					}
					
					((List<IDNumberTreeNode>)tempOrgMap.get(key)).add(treeNode);
				} else {
					String name = treeNode.getName();
					if (tempOrgMap.containsKey(key)) {
						tempOrgMap.put(key, tempOrgMap.get(key) + "," + name);
					} else {
						tempOrgMap.put(key, name);
					}
				}
			}
		}
		
		return tempOrgMap;
	}
	
	/**
	 * 审计维度 页面检查
	 * @param cube
	 * @param dataCollectRowsByOrg
	 * @param templatIdAndAtPage
	 * @return
	 */
	public static HashMultimap<Long, Long> checkAudit(final String cube,
			                                              Multimap<Long, Long> dataCollectRowsByOrg,
			                                              final Map<Long, Object> templatIdAndAtPage) {
		// Moves out of dataCollectRowsByOrg, which is changed in place, each org/template pair
		// whose AuditTrail page selection is not a calculable audit item or lies outside the
		// template's audit scope, and returns the moved pairs. Templates absent from
		// templatIdAndAtPage are never checked.
		HashMultimap<Long, Long> orgAndTemplates = HashMultimap.create();
		
		if(dataCollectRowsByOrg.isEmpty()) { return orgAndTemplates;}
		
		QFilter qFilter = new QFilter("dimension.number", "=", "AuditTrail");
		DynamicObjectCollection pageDimSetting = getPageDimSetting(dataCollectRowsByOrg.values(),
				                                                   dataCollectRowsByOrg.keySet(), qFilter, PageDimSelectTypeEnum.PAGEDIM.index);
		
		if(CollectionUtils.isEmpty(pageDimSetting)) {return orgAndTemplates;}
		
		Long modelId = MemberReader.findModelIdByNum(cube);
		
		final Set<Long> auditIds = collectCanCalAt(modelId);
		
		Map<Long, Long> gloabPageSetmap = new HashMap<>(16);
		List<DynamicObject> pageSets = new ArrayList<>(pageDimSetting.size());
		// Keys are the org id and template id strings joined with no separator; they mark pairs
		// with their own row so the org 0 default is skipped for them.
		HashSet<String> org2templateId = new HashSet<>(16);
		
		pageDimSetting.forEach(e->{if(e.getLong("member") != 0l) {
			if(e.getLong("org.id") == 0l) {
				gloabPageSetmap.put(e.getLong("template.id"), e.getLong("member"));}else {
				pageSets.add(e);
				org2templateId.add(e.getString("org.id") + e.getString("template.id"));
			}
		}});
		
		final String entityNum = DimEntityNumEnum.AUDITTRIAL.getEntityNum();
		HashMap<Long, Set<Long>> template2atScopeIds = new HashMap<>(16);
		
		// Org-specific rows are checked first; a pair moved here is no longer in the multimap, so
		// a later default check cannot move it again.
		for(DynamicObject pageSet : pageSets){
			long templateId = pageSet.getLong("template.id");
			long member = pageSet.getLong("member");
			long orgId = pageSet.getLong("org.id");
			
			if(!templatIdAndAtPage.containsKey(templateId)) { continue; }
			
			checkAt(dataCollectRowsByOrg, templatIdAndAtPage, orgAndTemplates, modelId, auditIds, entityNum, template2atScopeIds, templateId, member, orgId);
		}
		
		// The key set is copied because checkAt removes pairs during the loop, and a removal that
		// empties an organization would change the live key set.
		for(Long orgId : new HashSet<>(dataCollectRowsByOrg.keySet())) {
			for(Map.Entry<Long, Long> entry : gloabPageSetmap.entrySet()) {
				Long templateId = entry.getKey();
				Long member = entry.getValue();
				
				if(!templatIdAndAtPage.containsKey(templateId)) { continue; }
				if(org2templateId.contains("" + orgId + templateId)) { continue; }
				
				checkAt(dataCollectRowsByOrg, templatIdAndAtPage, orgAndTemplates, modelId, auditIds, entityNum, template2atScopeIds, templateId, member, orgId);
			}
		}
		
		template2atScopeIds.clear();
		return orgAndTemplates;
	}
	
	/**
	 * 找可计算的审计项
	 * @param modelId
	 * @return
	 */
	public static Set<Long> collectCanCalAt(Long modelId){
		QFilter qf = new QFilter("model", "=", modelId);
		//只包含叶子节点、录入节点
		qf.and("storagetype", "=", StorageTypeEnum.STORAGE.index)
		     .and("isleaf", "=", "1")
		     .and("datasource", "=", DataSourceEnum.REPORTENTRY.index);
	    DynamicObjectCollection audits = QueryServiceHelper.query("bcm_audittrialmembertree", "id", qf.toArray());
	    
	    // Ids of the model's stored, leaf, report-entry audit trail members; empty when the model
	    // has none.
	    return audits.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * Decides one org/template/member triple. A member outside auditIds is moved at once; a
	 * calculable member is moved only when the template's scope is non-empty and lacks it. remove
	 * is evaluated last, so the pair leaves dataCollectRowsByOrg only when the check fails, and
	 * enters the result only if it was still present.
	 */
	private static void checkAt(Multimap<Long, Long> dataCollectRowsByOrg, final Map<Long, Object> templatIdAndAtPage,
			HashMultimap<Long, Long> orgAndTemplates, Long modelId, final Set<Long> auditIds, final String entityNum,
			HashMap<Long, Set<Long>> template2atScopeIds, long templateId, long member, long orgId) {
		
		if(!auditIds.contains(member)){
			if(dataCollectRowsByOrg.remove(orgId, templateId)){
				orgAndTemplates.put(orgId, templateId);
			}
		} else {
			// template2atScopeIds caches each template's expanded scope for the whole checkAudit
			// call, so expansion runs once per template across all organizations; an empty cached
			// set means no scope and moves nothing.
			if(template2atScopeIds.containsKey(templateId)) {
				Set<Long> scopes = template2atScopeIds.get(templateId);
				
				if(!scopes.isEmpty() && !scopes.contains(member) && dataCollectRowsByOrg.remove(orgId, templateId)) {
					orgAndTemplates.put(orgId, templateId);
				}
			}else {
				Set<Long> ids = new HashSet<>(16);
				template2atScopeIds.put(templateId, ids);
				
				if(templatIdAndAtPage != null && !templatIdAndAtPage.isEmpty()) {
					Object pageDimensionEntry = templatIdAndAtPage.get(templateId);
					
					// The template's entry is either plain page members or member properties (true
					// flag); any other value type leaves the scope empty.
					if(pageDimensionEntry instanceof PageDimensionEntry) {
						for (Member e : ((PageDimensionEntry) pageDimensionEntry).getMembers()) {
							new MembRangeItem(entityNum, e.getId(), e.getNumber(), e.getScope(), false, modelId).matchItems(item -> ids.add(item.getId()));
						}
					}else if(pageDimensionEntry instanceof PageDimPropEntry) {
						for (MembProperty e :((PageDimPropEntry) pageDimensionEntry).getAllMembProperties()) {
							new MembRangeItem(entityNum, e.getId(), e.getNumber(), e.getScope(), true, modelId).matchItems(item -> ids.add(item.getId()));
						}
					}
				}
				
				if(!ids.isEmpty() && !ids.contains(member) && dataCollectRowsByOrg.remove(orgId, templateId)) {
					orgAndTemplates.put(orgId, templateId);
				}
			}
		}
	}
}
