/*
 * Computes GetJLEntry formulas by recomputing adjustment entry data in an OLAP sandbox and reading
 * the totals back. Formulas are checked for four arguments and grouped by compute type. Within a
 * group, each formula's dimension text is parsed into members and ranges per dimension and merged
 * into shared scopes. For the Entity dimension it is turned into organisation aggregation paths
 * under the merge node. One batch per group then clears the related cells, recomputes audit data
 * for the statuses the compute type selects, queries the money measure, fills each valid formula
 * back and saves a log row per formula. Instance maps hold one group's state and are cleared after
 * it, so groups must run one at a time.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckContext;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.adjust.GetJLEntryFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.model.MergeStructConfig;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapSandBoxContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;

import org.apache.commons.compress.utils.Lists;

public class GetJLEntryCalculate extends AbstractCalculate<GetJLEntryFormula> {
    /**
     * Position of each named argument in a formula's parameter list. execCalculate gives an
     * exception to any formula whose list size differs from this map's size of four, and
     * getParamItem reads arguments through these indexes.
     */
    public static final Map<String, Integer> indexMap = Collections.unmodifiableMap(new HashMap<String, Integer>(){{
        put("merge",0);
        put("mergescope", 1);
        put("dimensionMem",2);
        put("computetype",3);
    }});
    /**
     * Dimensions that accept only a single leaf member with no range part; analysisDiemensionParam
     * sets an exception for a range or a non-leaf member on any of them.
     */
    private static final Set<String> onlySingleSelectDimSet = Collections.unmodifiableSet(new HashSet<String>(){{
       add("Process");
       add("Currency");
       add("Scenario");
       add("ChangeType");
       add("Year");
       add("Period");
    }});
    /**
     * Check context shared by all formulas. initFormula fills the model pair (id as p1, number as
     * p2) and the scenario, year and period member ids, which the lookups below and the recompute
     * call read.
     */
    private final AdjustCheckContext ctx = new AdjustCheckContext();
    /**
     * Ids of organisations that are effective in the merge structure for the current scenario,
     * year and period. collectEffectiveOrgScope sets it for each compute-type group, and
     * resolveOrgAggScope reads it.
     */
    private Set<Long> effectiveOrgSet;
    //公式UUID到组织聚合路径的映射
    private final Map<String, AggFactorPath> formulaOrgAggScope = new HashMap<>(16);
    /**
     * Dimension number to the member scope collected from every formula of one group, so the whole
     * group is queried in one batch; cleared at the end of each group.
     */
    private final Map<String, DimensionScope> dimenScopeMap = new HashMap<>(16);
    /**
     * Dimension number to dynamic aggregate member name to the detail members and signs it sums;
     * createSQLBuilder creates these members in OLAP before querying.
     */
    private final Map<String,Map<String, List<AggFactorMetadataItem>>> aggFactorMap = new HashMap<>(16);
    /**
     * Keys of the form member(detail) already put into aggFactorMap, so a detail shared by several
     * formulas is registered once per dynamic member.
     */
    private final Set<String> aggFactorSet = new HashSet<>(16);

    /**
     * Reads a named argument as a string by its index in indexMap; the caller must have checked
     * the list size first, or get throws.
     */
    private String getParamItem(GetJLEntryFormula f,String fieldKey){
        return f.getParamList().get(indexMap.get(fieldKey)).toString();
    }
    @Override
    protected void initFormula() {
        ctx.setModel(Pair.onePair(MemberReader.findModelIdByNum(_ctx.getCubeNumber()),_ctx.getCubeNumber()));
        ctx.setNoCheckDimCombineSet(true);
        ctx.setScene(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),"Scenario",
                _ctx.getScenario()).getId());
        ctx.setYear(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),"Year",
                _ctx.getYear()).getId());
        ctx.setPeriod(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),"Period",
                _ctx.getPeriod()).getId());
    }

    @Override
    protected void execCalculate(List<GetJLEntryFormula> formulas) {
        // Marks the thread so isFromGetJLEntryCalculate returns true while formulas run. Formulas
        // with a wrong argument count get an exception and are dropped. Each compute-type group
        // then runs in turn before the mark is removed.
        ThreadCache.put(GetJLEntryCalculate.class.getClass().getName(),"");
        formulas.stream().filter(f->{
            if(f.getParamList().size()!= indexMap.size()){
                f.setException(new InvalidParamException(
                        String.format(ResManager.loadKDString("无效公式“%s”。", "GetJLEntryCalculate_1",
                                "fi-bcm-business", new Object[0]),f)));
                return false;
            }
            return true;
        }).collect(Collectors.groupingBy(f->getParamItem(f, "computetype")))
                .forEach(this::execCalculateByComputeType);
        ThreadCache.remove(GetJLEntryCalculate.class.getClass().getName());
    }

    private void execCalculateByComputeType(String computeType, List<GetJLEntryFormula> formulaList) {
        if (CollectionUtils.isEmpty(formulaList)) {
            return;
        }
        // Must run before the per-formula loop, because resolveOrgAggScope reads effectiveOrgSet.
        collectEffectiveOrgScope(formulaList);
        Map<String, Tuple<Dimension, IDNumberTreeNode,RangeEnum>> dimParamMap = new HashMap<>(16);
        for (GetJLEntryFormula f : formulaList) {
            try {
                // The map is reused across formulas and cleared first, so a previous formula's
                // dimensions cannot leak in, even after that formula threw.
                dimParamMap.clear();
                collectDiemensionParam(f, dimParamMap);
                if(f.hasException()){
                    continue;
                }
                analysisDiemensionParam(f, dimParamMap);
                dimParamMap.clear();
            } catch (Throwable t) {
                f.setException(new InvalidParamException(AdjustmentServiceHelper.toString_Adj(t)));
            }
        }
        //同一计算类型的公式合并为一批进行OLAP计算
        List<DynamicObject> logDyList = new ArrayList<>(formulaList.size());
        // The query runs only when some scope exists and at least one formula parsed cleanly; if
        // every formula failed, only their error logs are written.
        if(!dimenScopeMap.isEmpty() && formulaList.stream().anyMatch(formula->!formula.hasException())){
            MDResultSet rs = queryRecomputeEntryData(dimenScopeMap,computeType);
            if(rs != null && !rs.isEmpty()){
                Map<String,Object> result = rs.asMap();
                formulaList.forEach(f->{
                    if(!f.hasException()){
                        // Each formula reads its values from the shared result through its own
                        // virtual organisation paths; the success log records its aggregation
                        // scope text.
                        f.fillBack(result,getOrgAggPath(f.getUUID()).getVirtualOrgPathSet());
                        logDyList.add(getLog(f.toString(),f.getAggScopeStr()));
                    }
                });
            }
        }
        // Every formula still carrying an exception here gets a log row holding the exception
        // text.
        formulaList.stream().filter(Formula::hasException)
                .forEach(f -> logDyList.add(getLog(f.toString(),
                        AdjustmentServiceHelper.toString_Adj(f.getException()))));
        if(logDyList.size() > 0){
            SaveServiceHelper.save(logDyList.toArray(new DynamicObject[0]));
        }
        // Resets all group state so the next compute type starts empty; orgAggPathTemp is not
        // listed because it is cleared before each use.
        dimenScopeMap.clear();
        aggFactorSet.clear();
        formulaOrgAggScope.clear();
        effectiveOrgSet = null;
        aggFactorMap.clear();
    }

    private void collectEffectiveOrgScope(List<GetJLEntryFormula> formulaList) {
        // Builds an Entity scope from each formula's merge node with range VALUE_50. Only the ids
        // that the merge-structure filter returns for this scenario, year and period are kept.
        DimensionScope mergeScope = new DimensionScope(ctx.getModel().p1.toString(),
                ctx.getSctx().getDimensionByNumber("Entity"));
        formulaList.forEach(f -> {
            mergeScope.addDimeMemRange(MemberReader.findEntityMemberByNum(ctx.getModel().p2,
                    getParamItem(f, "merge")).getId(), RangeEnum.VALUE_50.getValue());
        });
        FilterOrgStructParam param = new FilterOrgStructParam(ctx.getModel().p1,
                ctx.getScene(),_ctx.getYear(),ctx.getPeriod());
        param.setAutoDelChild(false);
        effectiveOrgSet = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param,
                new ArrayList<>(mergeScope.getResolveScopeIds())).keySet();
    }

    private void collectDiemensionParam(GetJLEntryFormula f,
            Map<String, Tuple<Dimension, IDNumberTreeNode,RangeEnum>> dimParamMap) {
        // A comma-separated list; each entry splits into two parts (dimension, member) or four
        // (dimension, scope dimension, member, range number).
        String dimItemParam = getParamItem(f, "dimensionMem");
        Dimension realDim = null;
        Dimension scopeDim = null;
        String memNum = null;
        RangeEnum dimScopeEnum = null;
        for (String dimParam : dimItemParam.split(",")) {
            dimScopeEnum = null;
            String[] splitArr = GetJLEntryFormula.splitDimAndMemb(handelParam(dimParam));
            switch (splitArr.length) {
                case 2:
                    realDim = ctx.getSctx().getDimensionByShortNum(splitArr[0]);
                    scopeDim = realDim;
                    memNum = splitArr[1];
                    break;
                case 4:
                    realDim = ctx.getSctx().getDimensionByShortNum(splitArr[0]);
                    scopeDim = ctx.getSctx().getDimensionByShortNum(splitArr[1]);
                    memNum = splitArr[2];
                    // An unknown range number sets the exception, and the check below then stops
                    // parsing.
                    if((dimScopeEnum = RangeEnum.getRangeByNumber(splitArr[3]))==null){
                        f.setException(new InvalidParamException(
                                String.format(ResManager.loadKDString("无效参数“%s”。",
                                        "GetJLEntryCalculate_2", "fi-bcm-business",
                                        new Object[0]), splitArr[3])));
                    }
                    break;
                default:
                    f.setException(new InvalidParamException(
                            String.format(ResManager.loadKDString("无效参数“%s”。", "GetJLEntryCalculate_2",
                                    "fi-bcm-business", new Object[0]), dimParam)));
                    break;
            }
            // The first bad entry stops the loop, leaving later entries unparsed.
            if(f.hasException()){
                break;
            }
            if (realDim == null || scopeDim == null) {
                f.setException(new InvalidParamException("Dimension " + dimParam + " not found"));
                break;
            }
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(ctx.getModel().p2,
                    scopeDim.getNumber(),memNum);
            if (IDNumberTreeNode.NotFoundTreeNode == memNode) {
                f.setException(new InvalidParamException("Member " + dimParam + " not found"));
                break;
            }
            // Keyed by the real dimension's short number while the tuple keeps the scope
            // dimension, so a member of another dimension can stand for this one. A repeated
            // dimension overwrites the earlier entry.
            dimParamMap.put(realDim.getShortnum(), Tuple.create(scopeDim,memNode,dimScopeEnum));
        }
    }

    private void analysisDiemensionParam(GetJLEntryFormula f,
            Map<String, Tuple<Dimension, IDNumberTreeNode,RangeEnum>> dimParamMap) {
        StringJoiner stringJoiner = new StringJoiner(",");
        StringJoiner showStringJoiner = new StringJoiner(",");
        String memNum = null;
        String showMemNum = null;
        // Dimensions the formula did not name get a default from getDefaultParamItem. A null
        // default leaves the key absent, which the loop below reports as not found.
        ctx.getSctx().getDimensions().forEach(u -> {
            dimParamMap.computeIfAbsent(u.getShortnum(), a -> this.getDefaultParamItem(u.getShortnum()));
        });
        VersionParam versionParam = AdjustOperationHelper.createVersionParam(ctx.getModel().p1,
                ctx.getScene(), ctx.getYear(), ctx.getPeriod());
        for (Dimension u : ctx.getSctx().getDimensions()) {
            Tuple<Dimension, IDNumberTreeNode,RangeEnum> dimParmItem = dimParamMap.get(u.getShortnum());
            if (dimParmItem == null) {
                f.setException(new InvalidParamException("Dimension \"" + u.getNumber() + "\" not found"));
                return;
            }
            Dimension scopeDim = dimParmItem.p1;
            IDNumberTreeNode memNode = dimParmItem.p2;
            RangeEnum rangeEnum = dimParmItem.p3;
            memNum = memNode.getNumber();
            // One scope per dimension, shared across the group, so members from every formula
            // accumulate in it.
            DimensionScope dimensionScope = dimenScopeMap.computeIfAbsent(u.getNumber(),
                    a -> new DimensionScope(ctx.getModel().p1.toString(), u));
            //仅支持单选明细成员的维度
            if(onlySingleSelectDimSet.contains(u.getNumber())){
                // Rejects a range part or a parent member for these dimensions.
                if(rangeEnum!=null || !memNode.isLeaf()){
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("%s维度必须为明细节点。",
                            "GetJLEntryCalculate_4", "fi-bcm-business", new Object[0]),u.getNumber())));
                    break;
                }
                // DC and EC become a real currency. EC takes the entity member's currency. DC
                // takes the merge node's currency when the process is in pcProList and the merge
                // node exists, otherwise the entity member's. Other members keep their own number.
                if("Currency".equals(u.getNumber())){
                    Tuple<Dimension, IDNumberTreeNode,RangeEnum> orgParmItem =
                            dimParamMap.get(DimTypesEnum.ENTITY.getShortNumber());
                    if ("DC".equals(memNode.getNumber())) {
                        Tuple<Dimension, IDNumberTreeNode, RangeEnum> proParmItem =
                                dimParamMap.get(DimTypesEnum.PROCESS.getShortNumber());
                        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(),
                                getParamItem(f, "merge"));
                        if (ParamConstant.pcProList.contains(proParmItem.p2.getNumber())
                                && mergeNode!=IDNumberTreeNode.NotFoundTreeNode) {
                            memNum = MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(),
                                    getParamItem(f, "merge")).getCurrency();
                        } else if(orgParmItem != null) {
                            memNum = orgParmItem.p2.getCurrency();
                        }
                    }else if("EC".equals(memNode.getNumber())){
                        memNum = orgParmItem.p2.getCurrency();
                    }
                    dimParamMap.put(u.getNumber(),Tuple.create(scopeDim,
                            MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(),memNum),rangeEnum));
                }else if ("Process".equals(u.getNumber())
                        && ("ERAdj".equals(memNode.getNumber()) || "RAdj".equals(memNode.getNumber()))) {
                    dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
                            u.getNumber(),"RAdj").getId(),RangeEnum.VALUE_10.getValue());
                    dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
                            u.getNumber(),"ERAdj").getId(),RangeEnum.VALUE_10.getValue());
                }
                // The resolved member enters the shared scope with range VALUE_10.
                dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
                        u.getNumber(),memNum).getId(),RangeEnum.VALUE_10.getValue());
                // A member number containing a dot is wrapped in brackets in the display text, the
                // same as in the query text below.
                showStringJoiner.add(u.getShortnum() + '.' + (memNum!=null && memNum.contains(".") ? "[" + memNum + "]" : memNum));
            } else if ("Entity".equals(u.getNumber())) {
                // Without a range, the entity member itself is used with VALUE_10. With a range,
                // the query text gets the composed name scope_member_range while the display keeps
                // the dotted form; for example scope IC, member X and range number R give IC_X_R
                // and IC.X.R.
                if(rangeEnum == null){
                    rangeEnum = RangeEnum.VALUE_10;
                    showMemNum = memNum;
                }else{
                    memNum = String.format("%s_%s_%s",scopeDim.getShortnum(),memNode.getNumber(),rangeEnum.getNumber());
                    showMemNum = String.format("%s.%s.%s",scopeDim.getShortnum(),memNode.getNumber(),rangeEnum.getNumber());
                }
                Set<String> detailMemSet;
                // Detail organisations come from the internal-company range query when the scope
                // dimension is InternalCompany, otherwise from the scope dimension's member tree.
                if("InternalCompany".equals(scopeDim.getNumber())){
                    detailMemSet = AdjustOperationHelper.queryIcMemberNumbersByRange(AdjustOperationHelper.
                            createVersionParam(ctx.getModel().p1, ctx.getScene(), ctx.getYear(),
                                    ctx.getPeriod()),memNode.getNumber(),rangeEnum);
                }else{
                    detailMemSet = QueryMemberDetailsHelper.queryMemberNumbersByRange(scopeDim.getEntity(),memNode.getId(),
                            memNode.getNumber(),rangeEnum.getValue(),ctx.getModel().p1.toString(), DetailTypeEnum.OTHERS);
                }
                //keep only members of the entity dimension
                if(!"Entity".equals(scopeDim.getNumber())) {
                    detailMemSet.retainAll(((Map) MemberReader.getAllNodeByNumberFromCache("bcm_entitymembertree",
                            ctx.getModel().p2).get("Entity")).keySet());
                }
                //关联过程按合并节点解析组织聚合路径
                Tuple<Dimension, IDNumberTreeNode,RangeEnum> proParmItem =
                        dimParamMap.get(DimTypesEnum.PROCESS.getShortNumber());
                // Paths are built only when a Process member is known. A relation process per
                // OrgRelaProcessMembPool walks each detail organisation up to the merge node; any
                // other process keeps each detail organisation as its own path.
                if(proParmItem!=null){
                    if(OrgRelaProcessMembPool.isRelaProcess(proParmItem.p2.getNumber())){
                        IDNumberTreeNode mergeNode = MemberReader.findEntityMemberByNum(ctx.getModel().p2,
                                getParamItem(f, "merge"));
                        if(IDNumberTreeNode.NotFoundTreeNode==mergeNode){
                            f.setException(new InvalidParamException(
                                    String.format(ResManager.loadKDString("无效合并节点“%s”。","GetJLEntryCalculate_3",
                                            "fi-bcm-business",new Object[0]),getParamItem(f, "merge"))));
                            break;
                        }
                        // mergescope decides inside resolveOrgAggScope whether only the level
                        // directly under the merge node is kept.
                        formulaOrgAggScope.put(f.getUUID(),resolveOrgAggScope(
                                mergeNode,dimensionScope,detailMemSet,getParamItem(f, "mergescope")));
                    }else{
                        formulaOrgAggScope.put(f.getUUID(),resolveOrgAggScope(null,
                                dimensionScope,detailMemSet,null));
                    }
                }
                showStringJoiner.add(u.getShortnum() + '.' + showMemNum);
            } else if(rangeEnum == null){
                // A plain member of any other dimension enters the scope with range VALUE_50.
                dimensionScope.addDimeMemRange(MemberReader.findMemberByNumber(_ctx.getCubeNumber(),u.getNumber(),
                        memNum).getId(),RangeEnum.VALUE_50.getValue());
                showStringJoiner.add(u.getShortnum() + '.' + (memNum!=null && memNum.contains(".") ? "[" + memNum + "]" : memNum));
            } else if("InternalCompany".equals(u.getNumber())){
                Set<String> detailMemSet;
                if("InternalCompany".equals(scopeDim.getNumber())){
                    detailMemSet = AdjustOperationHelper.queryIcMemberNumbersByRange(versionParam,memNode.getNumber(),rangeEnum);
                }else{
                    detailMemSet = QueryMemberDetailsHelper.queryMemberNumbersByRange(scopeDim.getEntity(),memNode.getId(),
                            memNode.getNumber(),rangeEnum.getValue(),ctx.getModel().p1.toString(), DetailTypeEnum.OTHERS);
                }
                memNum = String.format("%s_%s_%s",scopeDim.getShortnum(),memNode.getNumber(),rangeEnum.getNumber());
                showMemNum = String.format("%s.%s.%s",scopeDim.getShortnum(),memNode.getNumber(),rangeEnum.getNumber());
                showStringJoiner.add(u.getShortnum() + '.' + showMemNum);
                // Detail members missing from the cube are skipped; found ones also enter the
                // scope as leaves with VALUE_10.
                for(String detailMem : detailMemSet){
                    IDNumberTreeNode detailNode = BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(),u.getNumber(),detailMem);
                    if(detailNode != IDNumberTreeNode.NotFoundTreeNode){
                        dimensionScope.addDimeMemRange(detailNode.getId(),RangeEnum.VALUE_10.getValue());
                        AggOprtEnum aggOprtEnum = AggOprtEnum.getAggOprtEnumBynameNoThrow(detailNode.getAggOprt());
                        if(aggOprtEnum == null){
                            aggOprtEnum = AggOprtEnum.NONE;
                        }
                        // add returns false for a pair an earlier formula already registered,
                        // which keeps each factor list free of duplicates.
                        if(aggFactorSet.add(String.format("%s(%s)",memNum,detailMem))){
                            aggFactorMap.computeIfAbsent(u.getNumber(), a -> Maps.newHashMap())
                                    .computeIfAbsent(memNum, a -> Lists.newArrayList())
                                    .add(OlapUtils.createAggFactorMetadataItem(detailMem,Integer.parseInt(aggOprtEnum.getSign())));
                        }
                    }
                }
                // The entry is replaced by a placeholder node with id -1 carrying the dynamic
                // member's number, as that member has no tree node here.
                dimParamMap.put(u.getNumber(),Tuple.create(scopeDim,new IDNumberTreeNode(-1L,memNum,"",
                                -1,-1,null,null,false,null,-1L,""),rangeEnum));
            }else{
                // Any other dimension given a range is rejected.
                f.setException(new InvalidParamException(
                        ResManager.loadKDString("其他维度不支持该种写法。", "GetJLEntryCalculate_5",
                                "fi-bcm-business", new Object[0])));
                break;
            }
            // stringJoiner gathers the names used for the query, such as composed dynamic names
            // and resolved currencies. showStringJoiner keeps the text shown to users.
            stringJoiner.add(u.getShortnum() + '.' + (memNum!=null && memNum.contains(".") ? "[" + memNum + "]" : memNum));
        }
        // The dimension argument is rewritten to the display text, and the query text is stored as
        // the formula's dimension.
        f.getParamList().set(indexMap.get("dimensionMem") ,new ParamItem(showStringJoiner.toString()));
        f.setDimension(stringJoiner.toString());
    }

    /**
     * Custom dimensions default to shortnum plus None. Entity and Process come from context
     * properties, and Year, Period, Scenario and Currency from the context. Other system
     * dimensions keep a null number. Null is returned when no member is found.
     */
    private Tuple<Dimension, IDNumberTreeNode,RangeEnum> getDefaultParamItem(String shortNum) {
        Dimension u = ctx.getSctx().getDimensionByShortNum(shortNum);
        if (u != null) {
            String dimMemNum = null;
            if (!u.isIssys()) {
                dimMemNum = u.getShortnum() + "None";
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.ENTITY.getShortNumber())) {
                dimMemNum = (String) _ctx.getProperty("org");
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.YEAR.getShortNumber())) {
                dimMemNum = _ctx.getYear();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.PERIOD.getShortNumber())) {
                dimMemNum = _ctx.getPeriod();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.SCENARIO.getShortNumber())) {
                dimMemNum = _ctx.getScenario();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.CURRENCY.getShortNumber())) {
                dimMemNum = _ctx.getCurrency();
            } else if (u.getShortnum().equalsIgnoreCase(DimTypesEnum.PROCESS.getShortNumber())) {
                dimMemNum = (String) _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber());
            }
            IDNumberTreeNode memNode = MemberReader.findMemberByNumber(ctx.getModel().p2,
                    u.getNumber(),dimMemNum);
            if (IDNumberTreeNode.NotFoundTreeNode != memNode) {
                return Tuple.create(u, memNode,null);
            }
        }
        return null;
    }

    /**
     * Scratch path reused for each matched tree node and cleared before each walk.
     */
    private AggFactorPath orgAggPathTemp = new AggFactorPath();
    /**
     * Builds the aggregation paths for one formula's detail organisations and adds each of them to
     * the Entity scope as a leaf with VALUE_10.
     */
    private AggFactorPath resolveOrgAggScope(IDNumberTreeNode mergeNode,
                                        DimensionScope dimensionScope,
                                        Set<String> detailMemSet,
                                        String mergeScope) {
        AggFactorPath orgAggPath = new AggFactorPath();
        detailMemSet.forEach(detailOrg->{
            dimensionScope.addDimeMemRange(BcmThreadCache.findMemberByNum(_ctx.getCubeNumber(),
                    "Entity", detailOrg).getId(),RangeEnum.VALUE_10.getValue());
            if (mergeNode == null) {
                orgAggPath.addOrgAggPath(null, detailOrg);
            } else {
                //叶子节点向上逆序遍历
                MemberReader.findEntityMemberByPredicate(ctx.getModel().p2, detailOrg,detailNode -> {
                    //判断组织是否在合并节点下
                    if(detailNode.getLongNumber().startsWith(mergeNode.getLongNumber().concat("!"))){
                        orgAggPathTemp.clear();
                        // Walks from the detail node upward, stopping before the merge node. For
                        // merge M and path M!A!B!C, the walk visits C, B and A. With mergescope
                        // equal to the VALUE_10 number, only A, the direct child of M, is kept. A
                        // node that is outside the version or not taking part in the merge clears
                        // what lies below it and is then added, so if B fails the path becomes B,
                        // A.
                        do{
                            if(!(RangeEnum.VALUE_10.getNumber().equals(mergeScope)
                                    && !detailNode.getParent().getNumber().equals(mergeNode.getNumber()))){
                                if(!effectiveOrgSet.contains(detailNode.getId())){
                                    //组织不在当期版本范围
                                    orgAggPathTemp.clear();
                                }
                                if(!MergeStructConfig.get().isPartakeMerge(ctx.getModel().p1,
                                        Long.valueOf(ctx.getScene()),Long.valueOf(ctx.getYear()),
                                        Long.valueOf(ctx.getPeriod()),detailNode.getParent().getNumber(),
                                        detailNode.getNumber())){
                                    //组织未参与合并
                                    orgAggPathTemp.clear();
                                }
                                orgAggPathTemp.addOrgAggPath(detailNode,detailOrg);
                            }
                        }while(!(detailNode=detailNode.getParent()).getNumber().equals(mergeNode.getNumber()));
                        // Merged once per matching node, so every placement under the merge node
                        // contributes a path.
                        orgAggPath.mergeOrgAggPath(orgAggPathTemp);
                    }
                    return false;
                });
            }
        });

        return orgAggPath;
    }
    /**
     * A formula without Entity paths falls back to an empty path.
     */
    private AggFactorPath getOrgAggPath(String formulaId) {
        return formulaOrgAggScope.getOrDefault(formulaId, AggFactorPath.emptyOrgAggPath);
    }

    /**
     * Returns null, skipping clear and recompute, when no real organisation path exists or any
     * dimension scope resolves empty.
     */
    private MDResultSet queryRecomputeEntryData(Map<String, DimensionScope> dimenScope,String computeType) {
        String[] tarStatus = resolvegComputeType(computeType);
        Set<String> allRealOrgPath = getAllRealOrgPath();
        if(CollectionUtils.isEmpty(allRealOrgPath)){
            return null;
        }
        Map<String, Collection<String>> dimenScopeMap = new HashMap<>(16);
        for (Map.Entry<String, DimensionScope> p : dimenScope.entrySet()) {
            if (p.getValue().isEmpty()) {
                return null;
            }
            dimenScopeMap.put(p.getKey(), p.getValue().getResolveScopes());
        }
        // olaporg carries the real organisation paths and is written as Entity in the clear step.
        dimenScopeMap.put("olaporg", allRealOrgPath);
        // Clearing, recomputing and querying all happen inside the cube's sandbox, which is closed
        // even on failure.
        OlapSandBoxContext.get().openSandBoxEnv(ctx.getModel().p2);
        MDResultSet rs = null;
        // clearRelatedData removes the Scenario entry from dimenScopeMap, so recomputeAuditData
        // receives the map without it.
        try {
            //clear data for recompute
            clearRelatedData(dimenScopeMap);
            //recompute audit data
            AdjustCheckServiceHelper.recomputeAuditData(ctx, dimenScopeMap,tarStatus);
            // Built from the original DimensionScope map. A null builder means no virtual paths
            // remained, so rs stays null.
            SQLBuilder sqb = createSQLBuilder(dimenScope);
            if (sqb != null) {
                rs = OlapServiceHelper.queryData(sqb);
            }
        } finally {
            OlapSandBoxContext.get().closeSandBoxEnv(ctx.getModel().p2);
        }
        return rs;
    }

    /**
     * The compute type selects the adjustment statuses to recompute. 0 gives save, back, temp-save
     * and commit; 1 adds audit to those four; any other value gives audit alone.
     */
    private String[] resolvegComputeType(String computeType) {
        computeType = computeType.trim();
        switch (computeType){
            case "0":
                return new String[]{RptAdjustStatusEnum.SAVE.status(),RptAdjustStatusEnum.BACK.status()
                        ,RptAdjustStatusEnum.TEMPSAVE.status(),RptAdjustStatusEnum.COMMIT.status()};
            case "1":
                return new String[]{RptAdjustStatusEnum.AUDIT.status(),RptAdjustStatusEnum.SAVE.status()
                        ,RptAdjustStatusEnum.BACK.status(),RptAdjustStatusEnum.TEMPSAVE.status()
                        ,RptAdjustStatusEnum.COMMIT.status()};
            default:
                return new String[]{RptAdjustStatusEnum.AUDIT.status()};
        }
    }

    /**
     * Limits a run script to every scope except Entity and Scenario, with olaporg written as
     * Entity. For each scenario member it then appends an assignment of a null string to that
     * scenario and runs the script.
     */
    private void clearRelatedData(Map<String, Collection<String>> dimScope) {
        RunScriptBuilder run = new RunScriptBuilder(ctx.getModel().p2);
        // Removing Scenario changes the caller's map.
        Collection<String> sceneScope = dimScope.remove("Scenario");
        dimScope.forEach((dimnum, memNums) -> {
            if (!"Entity".equals(dimnum)) {
                if ("olaporg".equals(dimnum)) {
                    //olaporg is written to the Entity dimension
                    run.addDimensionScope("Entity", memNums.toArray(new String[0]));
                } else {
                    run.addDimensionScope(dimnum, memNums.toArray(new String[0]));
                }
            }
        });

        sceneScope.forEach(p -> {
            run.appendV(PairList.newWithParam("Scenario", p));
            run.appendEqualSign();
            run.appendStr(null);
            run.endRunExpress();
            run.runScript();
        });
    }

    /**
     * One log row for a formula, tied to the context's template and origin organisation properties
     * and to the model, period, scenario and year ids.
     */
    private DynamicObject getLog(String formula, String log) {
        return DataCollectServiceHelper.getLog(formula,
                (Long) _ctx.getProperty("templateId"),
                (Long) _ctx.getProperty("originOrg"),
                0,
                ctx.getModel().p1,
                Long.valueOf(ctx.getPeriod()),
                Long.valueOf(ctx.getScene()),
                Long.valueOf(ctx.getYear()),
                log,
                null);
    }

    /**
     * Selects every dimension key and filters each one to a non-empty scope. An empty Entity path
     * set logs and returns null; any other empty or missing scope throws KDBizException.
     */
    private SQLBuilder createSQLBuilder(Map<String, DimensionScope> dimenScopeMap) {
        SQLBuilder sql = new SQLBuilder(ctx.getModel().p2);
        DimensionScope ds = null;
        String[] dimScope = null;
        for (String dimKey : ctx.getDimKeys()) {
            sql.addSelectField(dimKey);
            dimScope = null;
            if ("Entity".equals(dimKey)) {
                // Entity is filtered by the virtual aggregation paths, not by its DimensionScope.
                dimScope = getAllVirtualOrgPath().toArray(new String[0]);
                if (dimScope.length == 0) {
                    log.error(String.format("DimensionScope %s isEmpty,detail msg %s,%s",
                            dimKey, dimScope, formulaOrgAggScope));
                    return null;
                }
            } else if ((ds = dimenScopeMap.get(dimKey)) != null) {
                Set<String> dimSet = ds.getNoResolveScopes();
                Map<String, List<AggFactorMetadataItem>> aggFactorList = aggFactorMap.get(dimKey);
                // Dynamic members are created, set to DynamicCalc storage and given their factors
                // before the query, then added to the filter next to the unresolved scopes.
                if(aggFactorList != null && !CollectionUtil.isEmpty(aggFactorList.keySet())){
                    //create dynamic aggregate members
                    OlapServiceHelper.batchCreateDimensionMembers(ctx.getModel().p2,dimKey,
                            aggFactorList.keySet().toArray(new String[0]));
                    OlapServiceHelper.batchAlterMemberStorageType(ctx.getModel().p2,dimKey,
                            aggFactorList.keySet().stream().collect(Collectors.toMap(p->p,p->MemberStorageTypes.DynamicCalc)));
                    OlapServiceHelper.batchAlterAggFactorNoRetry(ctx.getModel().p2,dimKey,aggFactorList);
                    dimSet.addAll(aggFactorList.keySet());
                }
                dimScope = dimSet.toArray(new String[0]);
            }
            if (dimScope == null || dimScope.length == 0) {
                throw new KDBizException(String.format("DimensionScope %s isEmpty,detail msg %s,%s",
                        dimKey, dimScope, ds));
            }
            sql.addFilter(dimKey, dimScope);
        }
        // Dynamic data is kept in the result, null cells are left out, and only the money measure
        // is read.
        sql.setExcludeDynaData(false);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sql.setIncludeNull(false);
        return sql;
    }

    /**
     * Union of every formula's virtual paths, minus the names that batCheckMemberIsExistOlap
     * returns for the Entity dimension.
     */
    private Set<String> getAllVirtualOrgPath() {
        Set<String> olapAggPathScope = new HashSet<>(50);
        formulaOrgAggScope.values().forEach(orgAggPath -> olapAggPathScope.addAll(orgAggPath.getVirtualOrgPathSet()));
        olapAggPathScope.removeAll(OlapServiceHelper.batCheckMemberIsExistOlap("Entity",
                olapAggPathScope.toArray(new String[0]), ctx.getModel().p2));
        return olapAggPathScope;
    }
    /**
     * Union of every formula's real organisation paths, used as the olaporg scope for clearing and
     * recompute.
     */
    private Set<String> getAllRealOrgPath() {
        Set<String> olapAggPathScope = new HashSet<>(50);
        formulaOrgAggScope.values().forEach(orgAggPath -> olapAggPathScope.addAll(orgAggPath.getRealOrgPathOrg()));
        return olapAggPathScope;
    }
    /**
     * Null becomes an empty string; otherwise the text is trimmed and every double quote is
     * removed.
     */
    protected String handelParam(Object p) {
        return p == null ? "" : p.toString().trim().replace("\"", "");
    }
    /**
     * True while execCalculate of this class runs on the current thread, through the marker it
     * puts in ThreadCache.
     */
    public static boolean isFromGetJLEntryCalculate() {
        return ThreadCache.exists(GetJLEntryCalculate.class.getClass().getName());
    }

}
