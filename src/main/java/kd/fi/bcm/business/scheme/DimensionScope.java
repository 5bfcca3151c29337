/*
 * Holds the members picked for one dimension of a model, each with a range code and an apply type,
 * and turns them into resolved member numbers or ids. Members come in through the constructors or
 * the addDimeMemRange overloads. Each one is looked up in the member caches, its number-to-name
 * pair is recorded in dimensionMemberMap, and a member object is added to dimensionMembers.
 * getResolveScopes and getResolveScopeIds expand the apply-type-0 members and remove what the
 * apply-type-1 members expand to. They keep that result until clear or clearCache empties it.
 * contains, isEmpty, size and equals all work on the resolved numbers, and the string methods
 * render the stored members for display.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.scheme.model.DimensionMember;
import kd.fi.bcm.business.scheme.model.PrefPropertyDimensionMember;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class DimensionScope implements Serializable {
    private static final long serialVersionUID = -5445026459750248852L;
    private String modelId;
    /**
     * Member number to name, filled by each successful lookup in addDimeMemRange; getdimMembers,
     * the toString variants and getNumberName read names from here.
     */
    private final Map<String, String> dimensionMemberMap = new HashMap<>();
    private Dimension dimension;
    /**
     * Members in insertion order, each with its range and apply type; at resolution apply type 0
     * adds a member's items and 1 removes them, while other values take no part.
     */
    private final List<AbstractDimensionMember> dimensionMembers = new ArrayList<>();
    /**
     * Memoised result of getResolveScopes; it is recomputed only while empty, so a scope that
     * resolves to nothing is recomputed on every call.
     */
    private final Set<String> resolveScopes = new HashSet<>();

    /**
     * Memoised result of getResolveScopeIds, kept apart from the number set and following the same
     * empty-means-recompute rule.
     */
    private final Set<Long> resolveScopeIds = new HashSet<>();

    /**
     * Display maps built lazily by getdimMembers.
     */
    private List<Map<String,String>> dimMembers = new ArrayList<>();

    public DimensionScope(String modelId, Dimension dimension) {
        this.init(modelId, dimension);
    }

    /**
     * Adds each member id with its range and apply type 0, in the map's iteration order.
     */
    public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> dimemMap) {
        this.init(modelId, dimension);
        dimemMap.forEach(this::addDimeMemRange);
    }

    /**
     * Rows whose dimensionmember is 0 are skipped; each remaining row supplies its member id, its
     * scope as the range and, when present, its applytype.
     */
    public DimensionScope(String modelId, Dimension dimension, List<DynamicObject> dimMembers) {
        this.init(modelId, dimension);
        boolean hasApplyType = true; //根据是否是applytype字段决定为0 兼容unknow异常
        // Only the first row is checked for the applytype field, and that answer is used for every
        // row; without the field each member gets apply type 0.
        if (!dimMembers.isEmpty()) {
            hasApplyType = dimMembers.get(0).containsProperty("applytype");
        }
        // Copied into an effectively final variable so the lambda below can read it.
        boolean finalHasApplyType = hasApplyType;
        dimMembers.stream()
                .filter(p -> p.getLong("dimensionmember") != 0L)
                .forEach(dimMember -> addDimeMemRange(dimMember.getLong("dimensionmember"), dimMember.getInt("scope"), finalHasApplyType ? dimMember.getInt("applytype") : 0));
    }

    private void init(String modelId, Dimension dimension) {
        this.dimension = dimension;
        this.modelId = modelId;
    }

    /**
     * Returns true when either argument is null; otherwise defers to equals, which treats two
     * scopes as matching when they share a resolved number.
     */
    public static boolean isDimensionScopeEqual(DimensionScope first, DimensionScope second) {
        return first == null || second == null || first.equals(second);
    }

    /**
     * Empty numbers are ignored and unknown numbers add nothing. Unlike the id overload, this one
     * does not skip duplicates and always uses apply type 0.
     */
    public void addDimeMemRange(String memNum, int range) {
        if (StringUtils.isEmpty(memNum)) {
            return;
        }
        final String modelNum =	MemberReader.findModelNumberById(modelId);
        // 若含 ： 则认为是自定义属性
        IDNumberTreeNode treeNode = null;
        // Looks up the part after the first colon among the dimension's defined property values,
        // e.g. "P1:V1" looks up V1; the member is stored as property.number:value, or value:value
        // when the property number is empty.
        if(memNum.contains(":")){
            Map<String, Map<String, IDNumberTreeNode>> allNodeProperty = MemberReader.getAllNodeByNumberFromCache("bcm_definedpropertyvalue", modelNum);
            // 获取维度下全部自定义属性值信息  {prop1->[ mem1->treenode ,mem2->treenode],prop2->[ mem1->treenode ,mem2->treenode]}
            treeNode = allNodeProperty.getOrDefault(dimension.getNumber(), Collections.emptyMap()).get(memNum.split(":")[1]);
            if(treeNode != null){
                dimensionMemberMap.put(treeNode.getNumber(), treeNode.getName());
                dimensionMembers.add(new SysPropertyDimensionMember(dimension, String.format("%s:%s", StringUtils.isEmpty( (CharSequence) treeNode.getProperty("property.number")) ? treeNode.getNumber() : treeNode.getProperty("property.number") , treeNode.getNumber()), treeNode.getId(), range, 0));
            }
        }else {
            // BcmThreadCache signals a miss with the NotFoundTreeNode sentinel rather than null,
            // so the comparison is against that object.
            if((treeNode = BcmThreadCache.findMemberByNum(modelNum,dimension.getNumber(),memNum)) != IDNumberTreeNode.NotFoundTreeNode){
                dimensionMemberMap.put(treeNode.getNumber(), treeNode.getName());
                dimensionMembers.add(new DimensionMember(dimension, treeNode.getNumber(), treeNode.getId(),range,0));
            }
        }
    }

    public void addDimeMemRange(long memId, int range) {
        addDimeMemRange(memId, range, 0);
    }

    /**
     * Looks the id up first among the dimension's members, then among defined property values,
     * both from the model's cache. A dimension member's name is recorded either way, but the
     * member is added only if none stored has the same id, scope and apply type. A property value
     * is added without that check, and an id found in neither cache adds nothing.
     */
    public void addDimeMemRange(long memId, int range, int applyType) {
        // 这里库取缓存的成员，可能无法取得指定版本的成员，请谨慎使用
        Map<Long, IDNumberTreeNode> allNode = MemberReader.getAllNodeFromCache(dimension.getEntity(), LongUtil.toLong(modelId));
        Map<Long, IDNumberTreeNode> allNodeProperty = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", LongUtil.toLong(modelId));
        IDNumberTreeNode treeNode;
        if ((treeNode = allNode.get(memId)) != null) {
            dimensionMemberMap.put(treeNode.getNumber(), treeNode.getName());
            if (dimensionMembers.stream().noneMatch(p -> p.getScope() == range && p.getId().equals(memId) && p.getApplyType() == applyType)){
                dimensionMembers.add(new DimensionMember(dimension, treeNode.getNumber(), memId, range, applyType));
            }
        }else if((treeNode = allNodeProperty.get(memId)) != null){
            dimensionMemberMap.put(treeNode.getNumber(), treeNode.getName());
            dimensionMembers.add(new SysPropertyDimensionMember(dimension, String.format("%s:%s", StringUtils.isEmpty( (CharSequence) treeNode.getProperty("property.number")) ? treeNode.getNumber() : treeNode.getProperty("property.number") , treeNode.getNumber()), memId, range, applyType));
        }
    }

    /**
     * Adds a member for a preset attribute field without recording a name in dimensionMemberMap;
     * toMultiPersonalString takes its name from the member itself.
     */
    public void addDimPreAttribute(String commonfield,int scope) {
        dimensionMembers.add(new PrefPropertyDimensionMember(dimension,commonfield,scope));
    }


    /**
     * Each row's mid1 is taken as the member id and filltypevalue1 as the range, with apply type 0
     * for every row.
     */
    public DimensionScope(String modelId, Dimension dimension, DynamicObjectCollection dimMembers) {
        this.modelId = modelId;
        this.dimension = dimension;
        // 这里取的成员id不是业务库的会出现找不到
        dimMembers.forEach(dimMember -> addDimeMemRange(dimMember.getLong("mid1"), dimMember.getInt("filltypevalue1")));
    }

    public Set<String> getResolveScopes() {
        return this.getResolveScopes(null);
    }

    /**
     * The result is the union of what apply-type-0 members resolve to minus the union of what
     * apply-type-1 members resolve to; e.g. includes {A,B,C} and excludes {B} give {A,C}.
     * Exclusions are resolved only when the included set is nonempty. The cached set itself is
     * returned, and the first call's param decides it, so later calls with another param get the
     * same set until clearCache.
     */
    public Set<String> getResolveScopes(VersionParam param) {
        if (this.resolveScopes.isEmpty()) {
            List<AbstractDimensionMember> applyMemberScops = this.dimensionMembers.stream().filter(e -> e.getApplyType() == 0).collect(Collectors.toList());
            if (!applyMemberScops.isEmpty()) {
                Set<String> applyNums = new HashSet<>(16);
                applyMemberScops.forEach(dimensionMember -> applyNums.addAll(dimensionMember.resolveItems(modelId, param)));
                if (!applyNums.isEmpty()) {
                    List<AbstractDimensionMember> unApplyMemberScops = this.dimensionMembers.stream().filter(e -> e.getApplyType() == 1).collect(Collectors.toList());
                    unApplyMemberScops.forEach(dimensionMember -> applyNums.removeAll(dimensionMember.resolveItems(modelId, param)));
                }
                this.resolveScopes.addAll(applyNums);
            }
        }
        return this.resolveScopes;
    }

    // 未解析范围的成员编码
    public Set<String> getNoResolveScopes() {
        return this.dimensionMembers.stream().map(AbstractDimensionMember::getNumber).collect(Collectors.toSet());
    }

    public Set<Long> getResolveScopeIds() {
        return this.getResolveScopeIds(null);
    }

    /**
     * Same include-minus-exclude rule as getResolveScopes, applied to member ids and cached in
     * resolveScopeIds.
     */
    public Set<Long> getResolveScopeIds(VersionParam param) {
        if (this.resolveScopeIds.isEmpty()) {
            List<AbstractDimensionMember> applyMemberScops = this.dimensionMembers.stream().filter(e -> e.getApplyType() == 0).collect(Collectors.toList());
            if (!applyMemberScops.isEmpty()) {
                Set<Long> applyIds = new HashSet<>(16);
                applyMemberScops.forEach(dimensionMember -> applyIds.addAll(dimensionMember.resolveItemIds(modelId, param)));
                if (!applyIds.isEmpty()) {
                    List<AbstractDimensionMember> unApplyMemberScops = this.dimensionMembers.stream().filter(e -> e.getApplyType() == 1).collect(Collectors.toList());
                    unApplyMemberScops.forEach(dimensionMember -> applyIds.removeAll(dimensionMember.resolveItemIds(modelId, param)));
                }
                this.resolveScopeIds.addAll(applyIds);
            }
        }
        return this.resolveScopeIds;
    }

    /**
     * Empties the members and every derived cache but keeps dimensionMemberMap, so names of
     * removed members stay available to getNumberName and name lookups.
     */
    public void clear() {
        this.dimensionMembers.clear();
        this.dimMembers.clear();
        this.resolveScopeIds.clear();
        this.resolveScopes.clear();
    }

    /**
     * Drops only the resolved sets so the next resolve call recomputes them from the current
     * members; needed after members are added to a scope that was already resolved.
     */
    public void clearCache() {
        this.resolveScopeIds.clear();
        this.resolveScopes.clear();
    }

    /**
     * Appends rather than returns: each member writes its own rows into dys.
     */
    public void getDys(DynamicObjectCollection dys) {
        this.dimensionMembers.forEach(dimensionMember -> dimensionMember.toDy(dys));
    }

    /**
     * Built once from dimensionMembers and then kept, so members added later do not show up until
     * clear empties it; a name from dimensionMemberMap, when nonempty, is put under the name key.
     */
    public List<Map<String, String>> getdimMembers() {
        if (this.dimMembers == null ||this.dimMembers.isEmpty()){
            this.dimMembers = this.dimensionMembers.stream().map(dimensionMember -> {
                String name = dimensionMemberMap.get(dimensionMember.getNumber());

                Map<String, String> dimMember = dimensionMember.getDimMember();
                if (StringUtils.isNotEmpty(name)){
                    dimMember.put("name",name);
                }
                return dimMember;
            }).collect(Collectors.toList());

        }
        return this.dimMembers;
    }

    /**
     * Returns the list held by this scope, so changes made through it alter the members; resolved
     * sets then need clearCache.
     */
    public List<AbstractDimensionMember> getDimensionMembers(){
        return dimensionMembers;
    }

    // getDimMemNameByNum方法只会取数库中（业务中心）的名称
    public String getDimMemNameByNum(String number){
        return dimensionMemberMap.get(number);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return true;
        } else if (o instanceof DimensionScope) {
            DimensionScope ds = (DimensionScope) o;
            Set<String> resolveScopes = this.getResolveScopes();
            Set<String> resolveScopesDs = ds.getResolveScopes();
            if (!CollectionUtil.isEmpty(resolveScopes) && !CollectionUtil.isEmpty(resolveScopesDs)) {
                return resolveScopes.stream().anyMatch(resolveScopesDs::contains);
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * contains, isEmpty and size all read the resolved set, so the first of them resolves with no
     * version param.
     */
    public boolean contains(String number) {
        return this.getResolveScopes().contains(number);
    }

    public boolean isEmpty() {
        return this.getResolveScopes().isEmpty();
    }

    public int size() {
        return this.getResolveScopes().size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        dimensionMembers.forEach(dimensionMember -> sb.append(dimensionMember.toString(dimensionMemberMap)));
        return sb.toString();
    }

    /**
     * Joins each member as realNumber@rangeNumber with commas, e.g. two members give "A@r1,B@r2".
     */
    public String getNumberString() {
        StringJoiner sb =  new StringJoiner(",");
        dimensionMembers.forEach(dimensionMember -> sb.add(String.format("%s@%s", dimensionMember.getRealNumber(), RangeEnum.getRangeByVal(dimensionMember.getScope()).getNumber())));
        return sb.toString();
    }

    /**
     * Each member's text is prefixed with the name of the except entry found by its apply type as
     * a string, with no separator between members.
     */
    public String getApplyString() {
        StringBuilder sb = new StringBuilder();
        dimensionMembers.forEach(dimensionMember -> {
            sb.append(PaperTemplateScenarioSettingConstant.ExceptEnum.getExcepByCode(dimensionMember.getApplyType()+"").getName());
            sb.append(dimensionMember.toString(dimensionMemberMap));
        });
        return sb.toString();
    }

    /**
     * Every recorded number and name, all separated by single spaces, e.g. {A=Alpha, B=Beta} gives
     * "A Alpha B Beta"; order follows the HashMap, not the members.
     */
    public String getNumberName() {
        StringBuilder sb = new StringBuilder();

        int index = 0;
        int size = dimensionMemberMap.size();
        for (Map.Entry<String, String> entry : dimensionMemberMap.entrySet()) {
            sb.append(entry.getKey()).append(" ").append(entry.getValue());
            if( index < size - 1){
                sb.append(" ");
            }
            index ++ ;
        }
        return sb.toString();
    }

    /**
     * Each member adds one comma-terminated piece and the last character is cut at the end; no
     * members yield null. NUMBERNDNAME prints number-name@rangeNumber-rangeName and NUMBER prints
     * number@rangeNumber; null or any other show type prints the name with an optional range
     * suffix.
     */
    public String toMultiPersonalString(MenuShowTypeEnum userShowType) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < dimensionMembers.size(); i++) {
            StringBuilder rangeName = new StringBuilder();
            AbstractDimensionMember member = dimensionMembers.get(i);
            String number = member.getNumber();
            String name = null;
            if (member instanceof PrefPropertyDimensionMember) { //前设属性
                name = ((PrefPropertyDimensionMember) member).getName();
            } else {
                name = getDimMemNameByNum(number);
            }
            // The localized connector and range name are added only for members outside VALUE_10
            // that are not last.
            if (RangeEnum.getRangeByVal(member.getScope()) != RangeEnum.VALUE_10 && i != dimensionMembers.size() - 1) {
                rangeName.append(ResManager.loadKDString("的", "DimensionScope_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
            }else {
                rangeName.append(",");
            }

            if (userShowType == null) {
                result.append(name).append(rangeName);
            } else if (MenuShowTypeEnum.NUMBERNDNAME == userShowType) {
                result.append(number).append("-").append(name).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber()).append("-").append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
            } else if (MenuShowTypeEnum.NUMBER == userShowType) {
                result.append(number).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber()).append(',');
            } else {
                result.append(name).append(rangeName);
            }
        }
        String res = result.toString();
        return StringUtils.isNotEmpty(res) ? res.substring(0, res.length() - 1) : null;
    }

    public Dimension getDimension() {
        return dimension;
    }

}
