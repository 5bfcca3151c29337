/*
 * Builds, resolves and renders a list of picker entries (MultiF7Result) that describe chosen
 * dimension members or member property values, each holding an id, a scope, a number, a name and
 * an optional parent property id. Static factories fill the list from positional query rows,
 * template members, filter members, member properties, dynamic scope infos, analysis field infos
 * or semicolon-encoded strings. For scopes at or above VALUE_10000 the display text is read from
 * bcm_memberlist by model and scope. The string, DynaMembScopeInfo and FieldScopeInfo paths first
 * collect custom property value ids and resolve them in bulk through preDataForDp into three maps,
 * then build each entry with buildMultiF7Result. getShowText turns the list into display text, and
 * getMemberSettingForMDQA turns it into the same "id;scope[;isProp[;scheme]]" strings that
 * buildMultiF7Results(String[], ...) parses.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.view.builder.analymodel.FieldScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * 多种基础数据类型
 *
 */
public class MultiF7Results implements Serializable, ISupportGZip {

    private static final long serialVersionUID = 1L;

    /**
     * Entries keep insertion order; getList hands out this live list, so factories and callers
     * append to it directly.
     */
    private List<MultiF7Result> list = new ArrayList<>();

    /**
     * Only stored and returned here; no method of this class reads it.
     */
    private DynamicObject dimDy;

    public MultiF7Results() {

    }

    public List<MultiF7Result> getList() {
        return list;
    }

    public DynamicObject getDimDy() {
        return dimDy;
    }

    public void setDimDy(DynamicObject dimDy) {
        this.dimDy = dimDy;
    }

    /**
     * Delegates with a cslId of 0, so no consolidation scheme is set on any entry.
     */
    public static MultiF7Results buildParam(DynamicObjectCollection doc) {
        return buildMultiF7Results(doc, 0);
    }

    /**
     * Reads each row by column position: 2 is number, 3 name, 4 id, 5 scope and 6 pid, so the
     * query feeding it must select its columns in that order. A null collection gives null and an
     * empty one gives an empty result. A nonzero cslId is copied onto every entry.
     */
    public static MultiF7Results buildMultiF7Results(DynamicObjectCollection doc, long cslId) {

        if (doc == null)
            return null;
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < doc.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(doc.get(i).getLong(4));
            mp.setName(doc.get(i).getString(3));
            mp.setScope(doc.get(i).getInt(5));
            mp.setNumber(doc.get(i).getString(2));
            mp.setPid(doc.get(i).getLong(6));
            if (cslId != 0) {
                mp.setCslscheme(cslId);
            }
            mps.getList().add(mp);
        }
        return mps;
    }



    /**
     * Uses the same column layout as buildMultiF7Results and also sets pid. Each row whose scope
     * is at least VALUE_10000 triggers its own bcm_memberlist query, and the "name" of that row
     * goes into text. Such a row must exist for the model and scope, because its result is
     * dereferenced directly.
     */
    public static MultiF7Results buildParam(DynamicObjectCollection doc,long modelid) {
        if (doc == null)
            return null;
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < doc.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(doc.get(i).getLong(4));
            mp.setName(doc.get(i).getString(3));
            if(doc.get(i).getInt(5) >= RangeEnum.VALUE_10000.getValue()){
               DynamicObject dy = getStaticMember(modelid,doc.get(i).getInt(5));
               mp.setText(dy.getString("name"));
            }
            mp.setScope(doc.get(i).getInt(5));
            mp.setNumber(doc.get(i).getString(2));
            mp.setPid(doc.get(i).getLong(6));
            mps.getList().add(mp);
        }
        return mps;
    }


    /**
     * Template members carry no pid here, so getShowText and getMemberSettingForMDQA treat every
     * entry as a plain member.
     */
    public static MultiF7Results buildParam(List<Member> members,long modelid) {
        if (members == null)
            return null;
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < members.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(members.get(i).getId());
            mp.setName(members.get(i).getName());
            if(members.get(i).getScope() >= RangeEnum.VALUE_10000.getValue()){
              DynamicObject dy = getStaticMember(modelid,members.get(i).getScope());
              mp.setText(dy.getString("name"));
            }
            mp.setScope(members.get(i).getScope());
            mp.setNumber(members.get(i).getNumber());
            mps.getList().add(mp);
        }
        return mps;
    }


    /**
     * For a custom filter member, pid becomes the custom property id, and both name and number
     * become "property:value". For example, property number P1 with value number V2 gives the
     * number "P1:V2". Non-custom members keep their own name and number.
     */
    public static MultiF7Results buildParamForFd(List<FilterDimMember> filterDimMembers, long modelId) {
        if (filterDimMembers == null)
            return null;
        MultiF7Results mps = new MultiF7Results();
        filterDimMembers.forEach(filterDimMember -> {
            MultiF7Result mp = new MultiF7Result();
            String name = filterDimMember.getName(),
                    number = filterDimMember.getNumber();
            if (filterDimMember.isCustom()) {
                MembProperty membProperty = filterDimMember.getMembProperty();
                CustomProperty customProperty = membProperty.getCustomProperty();
                mp.setPid(customProperty.getId());
                name = customProperty.getName() + ":" + membProperty.getName();
                number = customProperty.getNumber() + ":" + membProperty.getNumber();
            }
            mp.setName(name);
            mp.setNumber(number);
            mp.setId(filterDimMember.getId());
            mp.setScope(filterDimMember.getScope());
            // Checked after the scope is set; an entry with a high scope gets the bcm_memberlist
            // name in text, which getShowText prefers over name.
            if (filterDimMember.getScope() >= RangeEnum.VALUE_10000.getValue()) {
                DynamicObject dy = getStaticMember(modelId, filterDimMember.getScope());
                mp.setText(dy.getString("name"));
            }
            mps.getList().add(mp);
        });
        return mps;
    }

    /**
     * Number and name are first taken from the property itself and then replaced when a custom
     * property is attached. In that case the number is "customNumber:valueNumber" and the name is
     * "customName:valueNumber", both built from the value's number.
     */
    public static MultiF7Results buildParam(List<MembProperty> MembPropertys,long modelid,boolean is) {
        if (MembPropertys == null)
            return null;
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < MembPropertys.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(MembPropertys.get(i).getId());
            mp.setName(MembPropertys.get(i).getName());
            if(MembPropertys.get(i).getScope() >= RangeEnum.VALUE_10000.getValue()){
                DynamicObject dy = getStaticMember(modelid,MembPropertys.get(i).getScope());
                mp.setText(dy.getString("name"));
            }
            mp.setScope(MembPropertys.get(i).getScope());
            mp.setNumber(MembPropertys.get(i).getNumber());
            if (MembPropertys.get(i).getCustomProperty() != null){
                mp.setPid(MembPropertys.get(i).getCustomProperty().getId());
                mp.setNumber(MembPropertys.get(i).getCustomProperty().getNumber()+":"+MembPropertys.get(i).getNumber() );
                mp.setName(MembPropertys.get(i).getCustomProperty().getName()+":"+MembPropertys.get(i).getNumber() );
            }
            mps.getList().add(mp);
        }
        return mps;
    }



    /**
     * get formatted showing text, member properties show only their number when the number is included
     * support name &number
     */
    public String getShowText(boolean isContainNumber) {
        // Separators are appended per entry, and the final character is trimmed after the loop.
        StringBuilder sb = new StringBuilder();

        getList().forEach(mp -> {

            // When numbers are requested, a property entry (pid not 0) shows only its number
            // followed by ','. Any other entry shows the number, a space and then the
            // scope-decorated name.
            if (isContainNumber)
                sb.append(mp.getNumber());
            // With isContainNumber false, property entries also fall into the else branch, so they
            // render by name like plain members.
            if (mp.getPid()!=0 && isContainNumber) {
                sb.append(',');
            } else {
                if (isContainNumber)
                    sb.append(" ");
                // High scopes use text, the name filled in from bcm_memberlist, because name holds
                // the member's own name.
                if(mp.getScope()>=RangeEnum.VALUE_10000.getValue()){
                    RangeEnum.buildScopeShowName(sb,  mp.getText(),mp.getScope());
                }else {
                    RangeEnum.buildScopeShowName(sb, mp.getName(), mp.getScope());
                }
            }

        });


        // Drops the last character of the accumulated text. For example, two property entries with
        // numbers A and B give "A,B," while building and "A,B" after trimming. Empty text is
        // returned as is.
        if (StringUtils.isNotEmpty(sb.toString()))
            return sb.substring(0, sb.length() - 1);
        return sb.toString();

    }


    /**
     * Defaults to names only, without numbers.
     */
    public String getShowText() {
        return getShowText(false);
    }

    /**
     * Each entry's toMap result is added in list order.
     */
    public List<Map<String, String>> toList() {
        List<Map<String, String>> resultlist = new ArrayList<>();
        list.forEach(mp -> {
            resultlist.add(mp.toMap());
        });
        return resultlist;
    }


    /**
     * Both filters are combined, so the result is the bcm_memberlist row for exactly this model
     * and scope.
     */
    public static DynamicObject getStaticMember(long modelid,int membscope) {
        QFilter idFilter = new QFilter("modelid", "=", modelid);
        QFilter fmembscope = new QFilter("membscope", "=", membscope);
        QFilter[] filters = {idFilter, fmembscope};
        return QueryServiceHelper.queryOne("bcm_memberlist","id,name,number,dimensionid,membscope", filters);
    }

    /**
     * 动态成员范围数据包装
     * @param modelId
     * @param dynaMembScopeInfoList
     * @return
     */
    public static MultiF7Results buildParam(long modelId, List<DynaMembScopeInfo> dynaMembScopeInfoList) {
        // Wraps dynamic member scopes. A null list gives null. Custom entries other than the
        // system empty value (PR_NONE) are gathered first so their property data can be loaded in
        // two bulk queries rather than one per entry.
        if (dynaMembScopeInfoList == null)
            return null;
        List<Long> ids = new ArrayList<>(16);
        dynaMembScopeInfoList.forEach(e -> {
            if (e.isCustom() && !e.getMember().getNumber().equals(SystemVarsEnum.PR_NONE.getNumber()))
                ids.add(e.getMember().getId());
        });
        Map<Long, Long> idMap = new HashMap<>(16);
        Map<Long, Pair<String, String>> membPromap = new HashMap<>(16);
        Map<Long, Pair<String, String>> cusPromap =  new HashMap<>(16);
        preDataForDp(ids, modelId, idMap, membPromap, cusPromap);
        // The model number keys the member tree lookups that buildMultiF7Result makes for
        // non-custom members.
        String modelNum = MemberReader.findModelNumberById(modelId);

        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < dynaMembScopeInfoList.size(); i++) {
            DynaMembScopeInfo dynaMembScopeInfo = dynaMembScopeInfoList.get(i);
            // The dimension number comes from each entry's own member, so one list may mix
            // dimensions.
            mps.getList().add(buildMultiF7Result(modelNum, dynaMembScopeInfo, dynaMembScopeInfo.getMember().getDimension().getNumber(), idMap, membPromap, cusPromap));
        }
        return mps;
    }

    /**
     * 分析模型数据包装
     * @param modelId
     * @param fieldScopeInfos
     * @return
     */
    public static MultiF7Results buildParam_Analy(long modelId, List<FieldScopeInfo> fieldScopeInfos) {
        // Same flow as the dynamic scope overload, but for analysis model field scopes. Entries
        // whose member id is 0 are later looked up by number.
        if (fieldScopeInfos == null)
            return null;
        List<Long> ids = new ArrayList<>(16);
        fieldScopeInfos.forEach(e -> {
            if (e.isCustom() && !e.getMember().getNumber().equals(SystemVarsEnum.PR_NONE.getNumber()))
                ids.add(e.getMember().getId());
        });
        Map<Long, Long> idMap = new HashMap<>(16);
        Map<Long, Pair<String, String>> membPromap = new HashMap<>(16);
        Map<Long, Pair<String, String>> cusPromap =  new HashMap<>(16);
        preDataForDp(ids, modelId, idMap, membPromap, cusPromap);
        String modelNum = MemberReader.findModelNumberById(modelId);

        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < fieldScopeInfos.size(); i++) {
            FieldScopeInfo fieldScopeInfo = fieldScopeInfos.get(i);
            mps.getList().add(buildMultiF7Result(modelNum, fieldScopeInfo, fieldScopeInfo.getMember().getDimension().getNumber(), idMap, membPromap, cusPromap));
        }
        return mps;
    }

    /**
     * 设置维度成员F7
     * @return
     */
	public String getMemberSettingForMDQA() {
		// Produces "id;scope" per entry. A property entry adds ";isProp" and, when its scheme is
		// nonzero, ";scheme". Entries are joined by ','. For example, id 7, scope 10, pid 3,
		// scheme 9 gives "7;10;isProp;9".
		StringBuilder idStr = new StringBuilder();
		for (MultiF7Result f7Result : list) {
			idStr.append(f7Result.getId()).append(';').append(f7Result.getScope());
			if (f7Result.getPid() != 0) {
				idStr.append(';').append("isProp");
                if (f7Result.getCslscheme() != 0) {
                    idStr.append(';').append(f7Result.getCslscheme());
                }
			}
			idStr.append(',');
		}

		// Removes the trailing comma; an empty list yields "".
		if (idStr.length() != 0) {
			idStr = idStr.deleteCharAt(idStr.lastIndexOf(","));
		}
		return idStr.toString();
	}

    /**
     * Parses strings shaped like getMemberSettingForMDQA output. Three or more parts mark a custom
     * property value, so "123;10;isProp;456" is custom with scheme 456 while "123;10" is a plain
     * member.
     */
    public static MultiF7Results buildMultiF7Results(String[] memList, long modelId, String dimNum){
        List<Long> ids = new ArrayList<>(16);
        //1、收集自定义维度属性
        for (String mem : memList) {
            String[] temMem = mem.split(";");
            boolean isCustom = temMem.length >= 3;
            // The PR_NONE id is compared as a string to the raw first part, so the empty value is
            // never queried.
            if (isCustom && !SystemVarsEnum.PR_NONE.getId().equals((temMem[0])))
                ids.add(LongUtil.toLong(temMem[0]));
        }
        Map<Long, Long> idMap = new HashMap<>(16);
        Map<Long, Pair<String, String>> membPromap = new HashMap<>(16);
        Map<Long, Pair<String, String>> cusPromap =  new HashMap<>(16);
        //2、对维度成员自定义属性，设定其自定义属性ID到名称和编码的映射，以及现有维度属性ID到其属性ID的映射
        preDataForDp(ids, modelId, idMap, membPromap, cusPromap);

        //3、对维度成员数据包装
        MultiF7Results mps = new MultiF7Results();
        String modelNum = MemberReader.findModelNumberById(modelId);
        for (String mem : memList) {
            mps.getList().add(buildMultiF7Result(modelNum, mem, dimNum, idMap, membPromap, cusPromap));
        }
        return mps;
    }

    /**
     * 收集自定义维度属性ID,并建立映射关系
     * id:现有维度的ID, pro_id:现有维度属性ID,mem_en:维度属性的成员名称和编码,cus_en:系统属性的成员名称和编码
     * @param ids
     * @param idMap, 映射到数据为<维度成员属性,系统属性ID>
     * @param membPromap
     * @param cusPromap
     */
    private  static void preDataForDp(List<Long> ids,long modelId, Map<Long, Long> idMap,
                                                 Map<Long, Pair<String, String>> membPromap,
                                                 Map<Long, Pair<String, String>> cusPromap) {
        // With no ids, no query runs and all three maps stay empty. idMap maps a value id to its
        // property id, membPromap maps a value id to its (name, number), and cusPromap maps a
        // property id to its (name, number).
        if (!ids.isEmpty()) {
            QFilter modelQf = new QFilter("model", "=" , modelId);
            //1、由自定义格式到维度属性映射
            QueryServiceHelper.query("bcm_definedpropertyvalue", "id,name,number,propertyid",
                    new QFilter[] { modelQf, new QFilter("id", "in", ids) }).forEach(e -> {

                // 映射到现有维度属性值表的属性ID
                idMap.put(e.getLong("id"), e.getLong("propertyid"));
                // 映射到属性值的名称和编码
                membPromap.put(e.getLong("id"), Pair.onePair(e.getString("name"), e.getString("number")));
            });

            //2、由自定义格式到自定义表单映射, 获取通过ID获取自定义值和名称
            if (!idMap.isEmpty()) {
                // Runs only over the property ids found by the first query, so values missing from
                // bcm_definedpropertyvalue add no property lookup.
                QueryServiceHelper.query("bcm_definedproperty","id,number,name",
                        new QFilter[]{modelQf, new QFilter("id", "in", idMap.values())})
                        .forEach(e -> cusPromap.put(e.getLong("id"),
                                Pair.onePair(e.getString("name"), e.getString("number"))));
            }
        }
    }

    /**
     * Accepts a String, DynaMembScopeInfo or FieldScopeInfo. Any other object leaves id at 0 and
     * returns an entry that is only newly constructed. A pId of 10 marks the system empty property
     * value (PR_NONE).
     */
    private static MultiF7Result buildMultiF7Result(String modelNum, Object obj, String dimNum,
                                                    Map<Long, Long> idMap,
                                                    Map<Long, Pair<String, String>> membPromap,
                                                    Map<Long, Pair<String, String>> cusPromap) {
        MultiF7Result f7Result = new MultiF7Result();

        long id = 0;
        int scope = 10;
        boolean isCustom = false;
        String cslId = null;
        Long pId = null;
        String number = "";
        String name = "";
        //判断数据类型
        if (obj instanceof String) {
            String[] temMem = ((String)obj).split(";");
            id = LongUtil.toLong(temMem[0]);
            // A string without a scope part falls back to VALUE_10.
            scope = temMem.length > 1 ? Integer.parseInt(temMem[1]) : RangeEnum.VALUE_10.getValue();
            isCustom = temMem.length >= 3;
            // A scheme is read only when there are exactly four parts.
            cslId = temMem.length == 4 ? temMem[3] : null;
            if (SystemVarsEnum.PR_NONE.getId().equals(Long.toString(id)))
                pId = 10L;
        } else if (obj instanceof DynaMembScopeInfo) {
            DynaMembScopeInfo dynaMembScopeInfo = (DynaMembScopeInfo)obj;
            IDimMember member = dynaMembScopeInfo.getMember();
            id = member.getId();
            isCustom = dynaMembScopeInfo.isCustom();
            if (member.getNumber().equals(SystemVarsEnum.PR_NONE.getNumber()))
                pId = 10L;
            scope = dynaMembScopeInfo.getRangeId();
            name = member.getName();
            number = member.getNumber();
        } else if (obj instanceof FieldScopeInfo) {
            FieldScopeInfo fieldScopeInfo = (FieldScopeInfo)obj;
            IDimMember member = fieldScopeInfo.getMember();
            id = member.getId();
            isCustom = fieldScopeInfo.isCustom();
            if (member.getNumber().equals(SystemVarsEnum.PR_NONE.getNumber()))
                pId = 10L;
            scope = fieldScopeInfo.getRangeId();
            name = member.getName();
            number = member.getNumber();
            // A field info without an id is resolved through the member tree by model, dimension
            // and number.
            if (id == 0) {
                id = MemberReader.findMemberByNumber(modelNum, dimNum, number).getId();
            }
        }

        // 找到维度成员
        if (id != 0) {
            f7Result.setId(id);
            f7Result.setScope(scope);
            //判断维度成员是否为自定义属性
            if (isCustom) {
                // 空属性值(PR_NONE)使用系统空值的名称和编码
                if (pId != null) {
                    f7Result.setPid(pId);
                    name = SystemVarsEnum.PR_NONE.getName();
                    number = SystemVarsEnum.PR_NONE.getNumber();
                } else if (idMap.get(id) != null){
                    pId = idMap.get(id);
                    f7Result.setPid(pId);
                    if (StringUtils.isNotEmpty(cslId))
                        f7Result.setCslscheme(LongUtil.toLong(cslId));
                    Pair<String, String> pair = membPromap.get(id);
                    Pair<String, String> cusPair = cusPromap.get(pId);
                    if (pair != null && cusPair != null) {
                        number = cusPair.p2 + ":" +pair.p2;
                        name = cusPair.p1 + ":" +pair.p1;
                    }
                } else {
                    // 属性值不存在, 保存提示信息，不设置为维度属性
                    ThreadCache.put("customnotfind", true);
                }
            } else {
                // Plain members take their number and name from the cached member tree. A miss
                // sets the same flag and keeps the incoming values, which are empty for string
                // input.
                IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, dimNum, id);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    number = treeNode.getNumber();
                    name = treeNode.getName();
                } else {
                    ThreadCache.put("customnotfind", true);
                }
            }

            f7Result.setNumber(number);
            f7Result.setName(name);
        }
        return f7Result;
    }

    /**
     * Appends to the live list without checking for duplicates or null.
     */
    public void addMultiResultSet(MultiF7Result f7Result) {
        this.getList().add(f7Result);
    }
}
