/*
 * Clears data for a model over a range of dimension members and records errors per key in a
 * DataCleanResult. execute runs initContext, which reads the model number and then parses the
 * member and permission scopes. These are intersected into four fixed-dimension lists (scenario,
 * year, period, currency), a set of organisations and a map of other dimensions. doClear walks
 * every combination of the fixed members, keeps the organisations that pass the SPI checks,
 * optionally splits them by data-lock combinations, and passes each resulting range to
 * clearModelData. A parameter error stops the run through a KDBizException with a known message,
 * and execute swallows it so the errors are returned in the result.
 */
package kd.fi.bcm.business.integrationnew.cleardata;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.common.util.Pair;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.integration.di.model.LockCheckResult;
import kd.fi.bcm.business.integration.di.service.DIBcmSpiServiceImpl;
import kd.fi.bcm.business.integration.model.DataCleanResult;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 默认模型的清理数据
 */
public class IntegrationClear {

    /**
     * Set in initContext before the range parsing, which reads it through getModelNumber to
     * resolve member ids.
     */
    protected String modelNumber;
    /**
     * Not set in this class; the extended subclass fills it for its delete filter.
     */
    protected String modelShowNumber;
    protected DataCleanResult result = new DataCleanResult();
    /**
     * Holds the scenario, year, period and currency member lists in that order, which is the index
     * order doClear reads back from each group.
     */
    protected List<List<String>> fixDimMemberList = new ArrayList<>(16);
    /**
     * Dimensions other than the four fixed ones and the entity, each with its intersected member
     * numbers.
     */
    protected Map<String, Set<String>> otherDimMemberNumbers = new HashMap<>(16);
    /**
     * Organisations are kept apart from the fixed lists and checked one by one, so they are not
     * expanded into the cartesian groups.
     */
    protected Set<String> orgNumbers;

    protected CleanDataContext context;
    /**
     * Marks the exception thrown after parameter errors so that execute can tell it apart from
     * real failures.
     */
    private static final String stopProcessKey = "stopProcess";
    private final DIBcmSpiServiceImpl idiSpiService = new DIBcmSpiServiceImpl();
    public IntegrationClear(CleanDataContext context) {
        this.context = context;
    }

    /**
     * Any exception whose message differs from the stop key is rethrown wrapped; the stop case
     * returns the result with its recorded errors.
     */
    public DataCleanResult execute() {
        try {
            beforeClear();//校验数据
            doClear();//清理
            afterClear();
        } catch (Exception e) {
            if (!stopProcessKey.equals(e.getMessage())) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * 清理前置，初始化、校验参数、权限检查
     */
    protected void beforeClear() {
        initContext();
        //出错抛异常，同参数校验逻辑统一

    }

    /**
     * 清理数据
     */
    protected void doClear() {
        // For each lock dimension, the members of the clear range are used; if the range does not
        // name that dimension, every member of the dimension in the model is used.
        Long modelId = getModelId();
        List<String> lockDimNumbers = DataLockHelper.getLockDimNumbers(modelId);
        Map<String, Set<String>> lockDimMemberMap = new HashMap<>(16);
        lockDimNumbers.forEach(lockDimNumber -> {
            Set<String> lockDimMembers = this.otherDimMemberNumbers.get(lockDimNumber);
            if (lockDimMembers == null) {
                lockDimMembers = MemberReader.getAllNodeByDimNum(lockDimNumber, this.modelNumber).stream()
                        .map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
            }
            lockDimMemberMap.put(lockDimNumber, lockDimMembers);
        });

        CheckListEnum[] checkList = new CheckListEnum[] {CheckListEnum.OrgWritePermission, CheckListEnum.PeriodOpen,
                CheckListEnum.MergeECFlowstatus, CheckListEnum.EntVersion, CheckListEnum.ConInput,
                CheckListEnum.Conversion};

        // With 10 organisations, 2 scenarios, 1 year, 12 periods and 3 currencies, the count is
        // 10*2*1*12*3 = 720, which is compared with the configured limit (default 100000); if it
        // exceeds the limit, an error is recorded and nothing is cleared.
        int descartesMaxCount = ConfigServiceHelper.getIntegerParam(0L, "MainDimMemberGroupMax_DataClear", "param", 100000);
        int descartesCount = orgNumbers.size();
        for (List<String> memberList : fixDimMemberList) {
            descartesCount = descartesCount * memberList.size();
        }
        if (descartesCount > descartesMaxCount) {
            addError("", ResManager.loadKDString("清数范围的主维度组合数超过%s，请缩减范围。", "IntegrationClear_1",
                    "fi-bcm-business", descartesMaxCount));
            return;
        }
        // Built once and reused for every fixed-member group, because the lock combinations do not
        // depend on scenario, year, period or currency.
        List<Map<String, String>> memberCombinations = cartesianProductIterative(lockDimMemberMap);
        IntegrationUtil.buildDescartes(fixDimMemberList, memberGroup -> {
            //固定维度检查
            String scenario = memberGroup.get(0);
            String year = memberGroup.get(1);
            String period = memberGroup.get(2);
            String currency = memberGroup.get(3);
            Set<String> notPassOrgNumbers = this.checkEntity(scenario, year, period, currency, checkList);
            // The set holds the organisations whose check passed; organisations that failed have
            // already been recorded as errors in checkEntity.
            if (!notPassOrgNumbers.isEmpty()) {
                //移除锁定成员
                Map<String, Set<String>> clearRange = new HashMap<>();
                clearRange.put(DimEntityNumEnum.SCENARIO.getNumber(), Sets.newHashSet(scenario));
                clearRange.put(DimEntityNumEnum.YEAR.getNumber(), Sets.newHashSet(year));
                clearRange.put(DimEntityNumEnum.PERIOD.getNumber(), Sets.newHashSet(period));
                clearRange.put(DimEntityNumEnum.CURRENCY.getNumber(), Sets.newHashSet(currency));
                // Other dimensions are added after the fixed ones, and lock-dimension members put
                // later by the callback replace their sets with single members.
                clearRange.putAll(this.otherDimMemberNumbers);
                if (!lockDimMemberMap.isEmpty()) {
                    // clearRange is one map reused across callbacks, so each call overwrites the
                    // entity and lock keys before clearing that organisation and combination.
                    checkDataLock(notPassOrgNumbers, scenario, year, period, currency, memberCombinations, (orgNumber, notPssCheckMembers) -> {
                        clearRange.put(DimEntityNumEnum.ENTITY.getNumber(), Sets.newHashSet(orgNumber));
                        clearRange.putAll(notPssCheckMembers);
                        this.clearModelData(clearRange);
                    });
                } else {
                    // Without lock dimensions, all passing organisations are cleared together in
                    // one call for this group.
                    clearRange.put(DimEntityNumEnum.ENTITY.getNumber(), notPassOrgNumbers);
                    this.clearModelData(clearRange);
                }
            }
            return false;
        });
    }

    /**
     * Checks each organisation against each lock-member combination and calls the consumer once
     * for every combination that has no global lock error.
     */
    private void checkDataLock(Set<String> notPassOrgNumbers, String scenario, String year, String period, String currency,
            List<Map<String, String>> memberCombinations, BiConsumer<String, Map<String, Set<String>>> checkConsumer) {
        // An empty combination list comes from a lock dimension with no members, and in that case
        // nothing is cleared for these organisations.
        if (memberCombinations.isEmpty()) {
            return;
        }
        for (String orgNumber : notPassOrgNumbers) {
            //数据锁定校验
            Map<String, Object> dataMap = buildMemberMap(scenario, year, period, currency, orgNumber);
            for (Map<String, String> memberCombination : memberCombinations) {
                LockCheckResult checkResult = this.idiSpiService.checkDataLockBat(
                        getModelId(), null, orgNumber, scenario, year, period, currency,
                        memberCombination);
                // A combination with a global lock error is recorded together with its members and
                // skipped. Each passing combination is handed on alone, so that a locked combination
                // is never within a merged range of passing members.
                if (checkResult.getGlobalError() != null) {
                    dataMap.putAll(memberCombination);
                    this.addError(dataMap.toString(), checkResult.getGlobalError());
                    continue;
                }
                // Each single member is wrapped in a one-element set, because clearModelData takes
                // sets per dimension.
                Map<String, Set<String>> passedMemberMap = new HashMap<>(16);
                for (Map.Entry<String, String> entry : memberCombination.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    passedMemberMap.computeIfAbsent(key, k -> new HashSet<>()).add(value);
                }
                checkConsumer.accept(orgNumber, passedMemberMap);
            }
        }
    }

    /**
     * Expands a map of dimension to member sets into every one-member-per-dimension map; for
     * {A:{a1,a2}, B:{b1}}, it returns [{A:a1,B:b1}, {A:a2,B:b1}].
     */
    public List<Map<String, String>> cartesianProductIterative(Map<String, Set<String>> map) {
        List<Map<String, String>> result = new ArrayList<>(10);
        // The seed empty map means an empty input yields one empty combination, while any empty
        // value set yields no combinations at all.
        result.add(new HashMap<>(16));

        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            String key = entry.getKey();
            Set<String> values = entry.getValue();

            List<Map<String, String>> newResult = new ArrayList<>();
            for (Map<String, String> existing : result) {
                for (String value : values) {
                    Map<String, String> newMap = new HashMap<>(existing);
                    newMap.put(key, value);
                    newResult.add(newMap);
                }
            }
            result = newResult;
        }

        return result;
    }


    /**
     * Returns the organisations whose SPI check passes for this fixed-member group and records an
     * error for each one that fails.
     */
    private Set<String> checkEntity(String scenario, String year, String period, String currency, CheckListEnum[] checkList) {
        Map<String, Object> dataMap = buildMemberMap(scenario, year, period, currency, null);
        Set<String> notPassOrgNumbers = new HashSet<>(16);
        for (String orgNumber : orgNumbers) {
            //main data model check failure
            this.addMember(dataMap, DimEntityNumEnum.ENTITY.getNumber(), orgNumber);
            Pair<Boolean, String> checkResult = this.idiSpiService.checkData(
                    this.getModelId(), 0L, this.getExtModelNumber(), dataMap, checkList);
            //校验通过和不通过的需要分开清理
            if (!checkResult.p1) {
                this.addError(dataMap.toString(), checkResult.p2);
                continue;
            }
            notPassOrgNumbers.add(orgNumber);
        }
        return notPassOrgNumbers;
    }

    protected void afterClear() {
    }

    private Map<String, Object> buildMemberMap(final String scenario, final String year, final String period,
                                               final String currency, final String org) {
        Map<String, Object> dataMap = new HashMap<>(16);
        this.addMember(dataMap, DimEntityNumEnum.ENTITY.getNumber(), org);
        this.addMember(dataMap, DimEntityNumEnum.SCENARIO.getNumber(), scenario);
        this.addMember(dataMap, DimEntityNumEnum.YEAR.getNumber(), year);
        this.addMember(dataMap, DimEntityNumEnum.PERIOD.getNumber(), period);
        this.addMember(dataMap, DimEntityNumEnum.CURRENCY.getNumber(), currency);
        return dataMap;
    }

    /**
     * A null member is skipped, and a dimension number such as "Abc" becomes the key "abc_t".
     */
    private void addMember(Map<String, Object> dataMap, String dimNumber, String memberNumber) {
        if (memberNumber != null) {
            dataMap.put(dimNumber.toLowerCase(Locale.ROOT) + "_t", memberNumber);
        }
    }

    /**
     * The model number must be set before parseRangeMembers, because the range parsing looks
     * member ids up by it.
     */
    protected void initContext() {
        modelNumber = MemberReader.findModelNumberById(getModelId());
        //处理成员、权限范围
        parseRangeMembers();
    }

    /**
     * 处理成员、权限范围
     */
    private void parseRangeMembers() {
        //成员范围
        Map<String, Set<String>> dimMembers1 = getDimMembers(context.getDimMemScopes());
        //权限范围
        Map<String, Set<String>> dimMembers2 = getDimMembers(context.getCleanDimMemScopes());
        // A permission dimension absent from the member scopes is taken as it is; otherwise the
        // member set is reduced in place to the members both scopes contain.
        dimMembers2.forEach((dimNumber1, memberNumbers1) -> {
            Set<String> _memberNumbers = dimMembers1.get(dimNumber1);
            if (_memberNumbers == null) {
                dimMembers1.put(dimNumber1, memberNumbers1);
                _memberNumbers = memberNumbers1;
            } else {
                //交集
                _memberNumbers.removeIf(number -> !memberNumbers1.contains(number));
            }
            if (_memberNumbers == null || _memberNumbers.isEmpty()) {
                this.addError(dimNumber1, "emptyMemberSet");
            }
        });
        // The split into fixed lists runs only when the intersection step added no errors.
        if (this.result.getErrorMessage().isEmpty()) {
            List<String> dimNumbers = Arrays.asList(DimEntityNumEnum.SCENARIO.getNumber(),
                    DimEntityNumEnum.YEAR.getNumber(), DimEntityNumEnum.PERIOD.getNumber(),
                    DimEntityNumEnum.CURRENCY.getNumber(), DimEntityNumEnum.ENTITY.getNumber());
            // Each of the five main dimensions is removed from the map, so only the other
            // dimensions remain for otherDimMemberNumbers; a missing or empty one is an error.
            for (String dimNumber : dimNumbers) {
                Set<String> memberNumbers = dimMembers1.remove(dimNumber);
                if (memberNumbers == null || memberNumbers.isEmpty()) {
                    this.addError(dimNumber, "emptyMemberSet");
                    continue;
                }
                if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNumber)) {
                    //组织只有一个维度，不用笛卡尔处理
                    orgNumbers = memberNumbers;
                } else {
                    this.fixDimMemberList.add(new ArrayList<>(memberNumbers));
                }
            }
            this.otherDimMemberNumbers.putAll(dimMembers1);
        }
        // Any recorded error ends the run here through the stop key, before any clearing starts.
        if (!this.result.getErrorMessage().isEmpty()) {
            //有参数校验错误，停止
            throw new KDBizException(stopProcessKey);
        }
    }

    /**
     * 清理数据，默认模型
     *
     * @param rangeMembers 数据范围，纬度编码-范围减去锁定后的成员编码
     */
    protected void  clearModelData(Map<String, Set<String>> rangeMembers) {
        // Clears the default model's OLAP data for the given dimension-to-members range.
        IntegrationUtil.clearOlapData(modelNumber, rangeMembers);
    }

    /**
     * 通过范围获取维度成员
     *
     * @param dimMemScopes
     * @return
     */
    private Map<String, Set<String>> getDimMembers(Map<String, List<MemberScope>> dimMemScopes) {
        Map<String, Set<String>> dimMembersMap = new HashMap<>(16);
        // A null scope map yields an empty map, and a dimension with an empty scope list is left
        // out.
        if (dimMemScopes == null) {
            return dimMembersMap;
        }
        dimMemScopes.forEach((dimNumber, memberScope) -> {
            if (memberScope.isEmpty()) {
                return;
            }
            // The member form key for this dimension, used both for id lookup and for range
            // expansion.
            String entityKey = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
            Set<String> memberNumSet = dimMembersMap.computeIfAbsent(dimNumber, key -> new HashSet<>(16));
            //id为空的，去数据库查id，减少范围匹配的不必要查询
            Map<String, List<MemberScope>> emptyIdMembers = new HashMap<>(16);
            memberScope.forEach(_memberScope -> {
                // Scopes with id 0 or -1 are grouped by form so that their ids can be resolved by
                // number: member scopes use the dimension's form, and other scopes use
                // bcm_definedpropertyvalue.
                if (_memberScope.getId() == 0 || _memberScope.getId() == -1) {
                    if (_memberScope.isMember()) {
                        emptyIdMembers.computeIfAbsent(entityKey, key -> new ArrayList<>(16)).add(_memberScope);
                    } else {
                        emptyIdMembers.computeIfAbsent("bcm_definedpropertyvalue", key -> new ArrayList<>(16)).add(_memberScope);
                    }
                }
            });
            emptyIdMembers.forEach((formKey, memberRangeMap) -> {
                Map<String, Map<String, IDNumberTreeNode>> allNodeProperty = MemberReader.getAllNodeByNumberFromCache(formKey, getModelNumber());
                Map<String, IDNumberTreeNode> memberMap = allNodeProperty.get(dimNumber);
                // A number not found in the cache keeps its 0 or -1 id and is skipped in the
                // expansion below.
                if (memberMap != null) {
                    memberRangeMap.forEach(member -> {
                        IDNumberTreeNode memberNode = memberMap.get(member.getNumber());
                        if (memberNode != null) {
                            member.setId(memberNode.getId());
                        }
                    });
                }
            });
            // Each scope with a resolved id is expanded by its range type into member numbers,
            // which are collected into this dimension's set.
            memberScope.forEach(_memberScope -> {
                if (_memberScope.getId() != 0 && _memberScope.getId() != -1) {
                    new MembRangeItem(entityKey, _memberScope.getId(),
                            _memberScope.getNumber(), RangeEnum.getRangeByVal(_memberScope.getScope()),
                            !_memberScope.isMember(), getModelId()).matchItems(c -> {
                                memberNumSet.add(c.getNumber());
                    });
                }
            });
        });
        return dimMembersMap;
    }

    protected void addError(final String key, final String errorMes) {
        // A later error with the same key replaces the earlier message.
        this.result.getErrorMessage().put(key, errorMes);
    }

    protected Long getModelId() {
        return this.context.getModelId();
    }

    protected String getExtModelNumber() {
        // The default model has no extended model number, so the SPI check receives null.
        return null;
    }

    protected String getModelNumber() {
        return this.modelNumber;
    }
}
