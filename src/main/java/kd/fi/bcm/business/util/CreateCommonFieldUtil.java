/*
 * Builds synthetic "common field" nodes for the account and entity member trees and turns the
 * selected nodes back into member ids. Each node is a map with id, number, name and parentid. A
 * parent node has a one-character kind id, and each child's id is that kind followed by an enum
 * index, with number "field:index". Selected ids or "field:value" strings are later parsed back
 * into field filters through getField. Those filters are then combined with the model id to load
 * matching members from the data service.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AccountUseEnum;
import kd.fi.bcm.common.enums.IsICEntityEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class CreateCommonFieldUtil {
	
	/**
	 * The account tree gets the account-type parent and its children, and the entity tree gets the
	 * internal-org parent with its yes/no children; any other key yields an empty list.
	 * Account-use nodes are never added here.
	 */
	public static List<Map<String,String>> getMembList(String dimensionKey){
		List<Map<String,String>> menberList = new ArrayList<>();
		if("bcm_accountmembertree".equals(dimensionKey)) {
			menberList.addAll(getAccountType4TreeNode());
			menberList.addAll(getAccountTypeList4TreeNode());
		}else if("bcm_entitymembertree".equals(dimensionKey)) {
			menberList.addAll(getIsICEntityTreeNode());
			menberList.addAll(getEntityList4TreeNode());
		}
		return menberList;
	}


	/**
	 * Top-level node with kind id "1" under root "0". Its children come from
	 * getAccountUseList4TreeNode with parentid "1".
	 */
	public static List<Map<String, String>> getAccountUse4TreeNode() {
		List<Map<String,String>> menberList = new ArrayList<>();
		Map<String,String> memberMap = new HashMap<>();
		memberMap.put("id", "1");
		memberMap.put("number","accountuse");
		memberMap.put("name", ResManager.loadKDString("科目用途", "CreateCommonFieldUtil_0", "fi-bcm-business", new Object[0]));
		memberMap.put("parentid", "0");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
	}


	/**
	 * Top-level node with kind id "2". getAccountTypeList4TreeNode builds its children with
	 * parentid "2".
	 */
	public static List<Map<String, String>> getAccountType4TreeNode() {
		List<Map<String,String>> menberList = new ArrayList<>();
		Map<String,String> memberMap = new HashMap<>();
		memberMap.put("id", "2");
		memberMap.put("number","accounttype");
		memberMap.put("name", ResManager.loadKDString("科目类型", "CreateCommonFieldUtil_1", "fi-bcm-business", new Object[0]));
		memberMap.put("parentid", "0");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
	}


	/**
	 * Reuses kind id "1" on the entity side, where getEntityField maps "1" to isinnerorg instead
	 * of accountuse.
	 */
	public static List<Map<String, String>> getIsICEntityTreeNode() {
		List<Map<String,String>> menberList = new ArrayList<>();
		Map<String,String> memberMap = new HashMap<>();
		memberMap.put("id", "1");
		memberMap.put("number","isinnerorg");
		memberMap.put("name", ResManager.loadKDString("是否内部往来组织", "CreateCommonFieldUtil_2", "fi-bcm-business", new Object[0]));
		memberMap.put("parentid", "0");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
	}
	
	public static List<Map<String, String>> getAccountUseList4TreeNode() {
		List<Map<String,String>> menberList = new ArrayList<Map<String,String>>(AccountUseEnum.getAccountUseEnums().size());
		for(AccountUseEnum accountUseEnum : AccountUseEnum.getAccountUseEnums()){
			Map<String,String> memberMap = new HashMap<>();
			// The kind digit and the index are concatenated, so index 3 gives id "13" and number
			// "accountuse:3". analysisId later strips the first character back off.
			memberMap.put("id", "1" + accountUseEnum.index);
			memberMap.put("number", "accountuse:" + accountUseEnum.index);
			memberMap.put("name", accountUseEnum.getName());
			memberMap.put("parentid", "1");
			memberMap.put("storagetype", null);
			memberMap.put("propertyid", null);
			menberList.add(memberMap);
		}
		return menberList;
	}
	
	public static  List<Map<String, String>> getAccountTypeList4TreeNode() {
		List<Map<String,String>> menberList = new ArrayList<Map<String,String>>(AccountTypeEnum.getAccountTypeEnums().size());
		for(AccountTypeEnum accountTypeEnum : AccountTypeEnum.getAccountTypeEnums()){
			Map<String,String> memberMap = new HashMap<>();
			// With prefix "2", index 5 gives id "25", which analysisId resolves to accounttype
			// with value "5".
			memberMap.put("id", "2" + accountTypeEnum.index);
			memberMap.put("number", "accounttype:" + accountTypeEnum.index);
			memberMap.put("name", accountTypeEnum.getName());
			memberMap.put("parentid", "2");
			memberMap.put("storagetype", null);
			memberMap.put("propertyid", null);
			menberList.add(memberMap);
		}
		return menberList;
	}
	
	public static List<Map<String, String>> getEntityList4TreeNode() {
		List<Map<String,String>> menberList = new ArrayList<>();
		Map<String,String> memberMap  = new HashMap<String,String>();
		// "11" and "10" follow the same kind-plus-value pattern: kind "1" with value 1 (yes) or 0
		// (no).
		memberMap.put("id", "11");
		memberMap.put("number", "isinnerorg:1");
		memberMap.put("name", ResManager.loadKDString("是", "CreateCommonFieldUtil_3", "fi-bcm-business", new Object[0]));
		memberMap.put("parentid", "1");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		
		memberMap = new HashMap<>();
		memberMap.put("id", "10");
		memberMap.put("number", "isinnerorg:0");
		memberMap.put("name", ResManager.loadKDString("否", "CreateCommonFieldUtil_4", "fi-bcm-business", new Object[0]));
		memberMap.put("parentid", "1");
		memberMap.put("storagetype", null);
		memberMap.put("propertyid", null);
		menberList.add(memberMap);
		return menberList;
	}
	
	// Only the first id is checked: common-field ids are shorter than four digits
	public static  boolean isCommonField(Set<Long> memIdS) {
		 // The loop returns on its first pass, and an empty set falls through to false. For
		 // example, 23 gives true and 1001 gives false.
		 for (Long memId : memIdS) {
			 if(String.valueOf(memId).length() < 4) 
				 return true;
			 else
				 return false;
		}
		return false;
	}
	public static Set<Long> getAllMembByCommonField(String memberModel, Set<Long> idls,long model) {
		// Ids are grouped by field through analysisId. For example, {13, 23} gives accountuse in
		// [3] and accounttype in [3], each added as its own "in" condition beside the model
		// filter.
		Set<String> ids = new HashSet<>(idls.size());
		for(Long idl:idls)
			ids.add(String.valueOf(idl));
		  Map<String,Set<String>> filedToIds = analysisId(ids, memberModel);
		  QFBuilder qfBuilder = new QFBuilder();
		  qfBuilder.add("model.id", "=",model);
		  for(Map.Entry<String,Set<String>> entry:  filedToIds.entrySet()) {   
			  qfBuilder.add(entry.getKey(), "in",entry.getValue()); 
		    } 
		  // Only the id column is loaded, since just the member ids are returned.
		  DynamicObject[] dys = BusinessDataServiceHelper.load(memberModel,"id",qfBuilder.toArray());
		  Set<Long> memIds = new HashSet<>(dys.length);
		  for(DynamicObject dy:dys)
			  memIds.add(dy.getLong("id"));	 
		return memIds;
	}
	
	// The first character of an id names the field, the rest is the field value
	public static Map<String,Set<String>> analysisId(Set<String> ids,String memberModel){
		Map<String,Set<String>> filedToIds = new HashMap<>();
        for(String id:ids) {
        	// An empty id string would throw here, because charAt(0) needs at least one character.
        	String filedKind = String.valueOf(id.charAt(0));
        	String fieldNumber =  getField(filedKind, memberModel);
        	// Ids of the same kind accumulate in one set, so duplicate values collapse.
        	Set<String> set = filedToIds.get(fieldNumber);
        	if(set != null)
        		set.add(id.substring(1));
        	else {
        		Set<String> fieldIds = new HashSet<>();
        		fieldIds.add(id.substring(1));
        		filedToIds.put(fieldNumber, fieldIds);
        	}
        }
        return filedToIds;
	}
	
	/**
	 * Any model other than the account tree is resolved with the entity mapping.
	 */
	public static String getField(String filedKind,String memberModel) {
		if("bcm_accountmembertree".equals(memberModel))
			return getAccountField(filedKind);
		else
			return getEntityField(filedKind);
	}
	
	public static void buildF7SaveData(String entity,String commonField,Map<String, List<Map<String, String>>> f7datas,String key) {
		Map<String,String> map = new HashMap<String,String>();
		// commonField must contain a colon followed by a value, otherwise strs[1] throws. For
		// example, "accounttype:3" gives pid "2" and id "23".
		String[] strs = commonField.split(":");
		String pid = getField(strs[0], entity);
		map.put("id",pid+strs[1]);
		map.put("scope", "10");
		map.put("number",commonField);
		map.put("name",getName(strs));
		map.put("pid",pid);
		// Entries are appended under key, and the list is created on first use.
		List<Map<String, String>> datas =  f7datas.get(key);
		if(datas == null) {
			datas = new ArrayList<>();
			datas.add(map);
			f7datas.put(key,datas);
		}else {
			datas.add(map);
		}
	}
	
	/**
	 * Same parsing as analysisCommonFiledSimpleItem, but only ids are returned.
	 */
	public static Set<Long> analysisCommonFiled(String entity,String commonField,Long modleId){
		// Input like "accounttype:3;accounttype:5;accountuse:1" gives accounttype in [3, 5] and
		// accountuse in [1]. An item without a value after the colon is skipped.
		String[] strs = commonField.split(";");
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=",modleId);
		Map<String, List<String>>  filterMap = new HashMap<>();
		for(String item:strs) {
			String[] strings = item.split(":");
			if(strings.length > 1) {
				if(filterMap.containsKey(strings[0])) 
					filterMap.get(strings[0]).add(strings[1]);
				else {
					List<String> list = new ArrayList<>(); 
					list.add(strings[1]);
					filterMap.put(strings[0],list);
				}
			}
		}
		for(Map.Entry<String, List<String>> entry:  filterMap.entrySet()) {   
			// Each text before a colon is used directly as the query field name.
			qfBuilder.add(entry.getKey(), "in",entry.getValue()); 
	    } 
		  DynamicObject[] dys = BusinessDataServiceHelper.load(entity,"id",qfBuilder.toArray());
		  Set<Long> set = new HashSet<>(dys.length);
		  for(DynamicObject dy:dys)
			  set.add(dy.getLong("id"));
		  return set;
	}

	/**
	 * Parses the same format as analysisCommonFiled but also loads number, returning id/number
	 * pairs.
	 */
	public static Set<SimpleItem> analysisCommonFiledSimpleItem(String entity, String commonField, Long modleId) {
		String[] strs = commonField.split(";");
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=",modleId);
		Map<String, List<String>>  filterMap = new HashMap<>();
		for(String item:strs) {
			String[] strings = item.split(":");
			if(strings.length > 1) {
				if(filterMap.containsKey(strings[0])) 
					filterMap.get(strings[0]).add(strings[1]);
				else {
					List<String> list = new ArrayList<>(); 
					list.add(strings[1]);
					filterMap.put(strings[0],list);
				}
			}
		}
		for(Map.Entry<String, List<String>> entry:  filterMap.entrySet()) {   
			qfBuilder.add(entry.getKey(), "in",entry.getValue()); 
	    } 
		  DynamicObject[] dys = BusinessDataServiceHelper.load(entity,"id,number",qfBuilder.toArray());
		  Set<SimpleItem> set = new HashSet<>(dys.length);
		  for(DynamicObject dy:dys)
			  set.add(SimpleItem.newOne(dy.getLong("id"), dy.getString("number")));
		  return set;
	}
	/**
	 * Maps in both directions: a kind digit to a field name, and a field name to its kind digit.
	 * Unknown keys give "".
	 */
	public static String getAccountField(String key) {	
		switch (key) {
		case "1":
			return "accountuse";
		case "2":
			return "accounttype";
		case "accountuse":
			return "1";
		case "accounttype":
			return "2";
		}
		return "";
		
	}
	/**
	 * Only "1" maps to isinnerorg. Every other key, including "isinnerorg", returns "1", which
	 * covers the reverse lookup.
	 */
	public static String getEntityField(String key) {	
		if("1".equals(key))
			return "isinnerorg";
		else
			return "1";
	}
	
	public static Enum<?> getEnum(String[] parts) {
		Enum<?> index = null; 
		// Any prefix other than accountuse or accounttype is looked up as an internal-org value.
		// parts must hold at least two elements.
		switch (parts[0]) {
		case "accountuse":
			index = AccountUseEnum.getEnum(parts[1]);
			break;
		case "accounttype":
			index = AccountTypeEnum.getEnum(parts[1]);
			break;
		default:
			index = IsICEntityEnum.getEnum(parts[1]);
			break;
		}
		return index;
	}
	
	public static String getName(String[] parts) {
		// A value part yields the matching enum's name. A bare field name yields the parent node's
		// label instead.
		if(parts.length > 1 ) {
			Enum<?> enumObj = getEnum(parts);
			if(enumObj instanceof AccountUseEnum) {
				return ((AccountUseEnum)enumObj).getName();
			}else if(enumObj instanceof AccountTypeEnum) {
				return ((AccountTypeEnum)enumObj).getName();
			}else {
				return ((IsICEntityEnum)enumObj).getName();
			}		
		}else {
			switch (parts[0]) {
			case "accountuse":
				return ResManager.loadKDString("科目用途", "CreateCommonFieldUtil_0", "fi-bcm-business", new Object[0]);	
			case "accounttype":
				return ResManager.loadKDString("科目类型", "CreateCommonFieldUtil_1", "fi-bcm-business", new Object[0]);
			default:
				return ResManager.loadKDString("是否往来组织", "CreateCommonFieldUtil_5", "fi-bcm-business", new Object[0]);
			}
			
		}
	}
}
