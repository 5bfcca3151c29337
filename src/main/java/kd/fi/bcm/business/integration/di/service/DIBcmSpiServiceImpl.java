/*
 * Serves a data-integration service interface for a consolidation model: it looks up dimensions,
 * members, model numbers and data types, runs pre-save checks on one collected row, and writes
 * collected rows into an extended-data model. checkData reads the entity, scenario, year, period
 * and currency members from "_t"-suffixed keys of the row map. It runs the requested checks in
 * array order and stops at the first non-empty message. Each check stores its message in
 * ThreadCache under a key built from its inputs, so rows with the same members in one thread reuse
 * the first result. saveExBcmData fills an EDSaveComInfo from the rows, can first delete stored
 * records whose unique-field values match incoming rows, then saves and returns at most 100 error
 * rows.
 */
package kd.fi.bcm.business.integration.di.service;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.di.spi.IDISpiService;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integration.di.model.LockCheckResult;
import kd.fi.bcm.business.integration.util.DataTypeCacheInfo;
import kd.fi.bcm.business.integration.util.DataTypeUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * Declares no fields: shared state lives only in ThreadCache entries and in the helpers and
 * services it calls.
 */
public class DIBcmSpiServiceImpl implements IDISpiService {
    @Override
    public Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long busModelId) {
        Map<String, DynamicObject> dimDyo = MemberReader.getDimDyoByModelId(modelId);
        Map<Long, Map<String, Object>> allDimensions = new HashMap<>(16);
        for (DynamicObject object : dimDyo.values()) {
            Map<String, Object> dimMap = new HashMap<>(16);
            dimMap.put("number", object.getString("number"));
            dimMap.put("name", object.getString("name"));
            allDimensions.put(object.getLong("id"), dimMap);
        }
        return allDimensions;
    }

    @Override
    public Map<String, Object> findMemberByNumber(Long modelId, Long busModelId, String dimNum, String starTar) {
        // 转换modelId为模型编码
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode m = MemberReader.findMemberByNumber(modelNumber, dimNum, starTar);
        // A null node and a node whose number is the text "not found" are both reported to the
        // caller as null, so callers test for null alone.
        if (m == null || "not found".equals(m.getNumber())) {
            return null;
        } else {
            Map<String, Object> membMap = new HashMap<>(16);
            membMap.put("number", m.getNumber());
            membMap.put("name", m.getName());
            return membMap;
        }
    }

    @Override
    public MemberDataTypeEnum getMemberDataType(Long modelId, Long busModelId, Map<String, String> dim2Members) {
        // The thread-level cache map is fetched first and passed into the lookup, so repeated
        // lookups in one thread can reuse earlier resolutions.
        HashMap<String, DataTypeCacheInfo> cacheMap = DataTypeUtil.getDataTypeThreadCache();
        DataTypeEnum type = DataTypeUtil.getDataTypeThreadCache(modelId, dim2Members, cacheMap);
        // Maps the consolidation data type onto the integration enum one to one, except that
        // UNCURRENCY becomes NUMBER; any other value becomes DEFAULT.
        switch (type) {
            case CURRENCY://货币
                return MemberDataTypeEnum.CURRENCY;
            case UNCURRENCY://非货币
                return MemberDataTypeEnum.NUMBER;
            case TXT://文本
                return MemberDataTypeEnum.TXT;
            case DATETP://日期
                return MemberDataTypeEnum.DATETP;
            case PROPORTION://百分比
                return MemberDataTypeEnum.PROPORTION;
            case ENUMTP://枚举
                return MemberDataTypeEnum.ENUMTP;
            default://默认
                return MemberDataTypeEnum.DEFAULT;
        }
    }

    @Override
    public Map<String, Object> getModelInfoById(Long modelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String modelSNumber = MemberReader.findModelSNumberById(modelId);
        Map<String, Object> membMap = new HashMap<>(16);
        membMap.put("number", modelNumber);
        membMap.put("showNumber", modelSNumber);
        return membMap;
    }

    @Override
    public Map<String, Object> getBusModelInfoById(Long busModelId) {
        return null;
    }

    @Override
    public Pair<Boolean, String> checkData(Long modelId, Long busModeId, String extModelNumber, Map<String, Object> dataMap, CheckListEnum[] checkListAfterMatch) {
        // With a model id of 0, no row map or no requested checks, the row passes with an empty
        // message and nothing is looked up.
        if (modelId == 0L || dataMap == null || checkListAfterMatch == null || checkListAfterMatch.length == 0) {
            return Pair.onePair(true, StringUtils.getEmpty());
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Each member is read under the dimension number lowercased with "_t" appended; for
        // example, a dimension numbered Year would be read under "year_t". A missing key yields
        // the string form of null from StringUtils.
        String orgNumber = StringUtils.getStringValue(dataMap.get(DimEntityNumEnum.ENTITY.getNumber().toLowerCase() + "_t"));
        String scenarioNumber = StringUtils.getStringValue(dataMap.get(DimEntityNumEnum.SCENARIO.getNumber().toLowerCase() + "_t"));
        String yearNumber = StringUtils.getStringValue(dataMap.get(DimEntityNumEnum.YEAR.getNumber().toLowerCase() + "_t"));
        String periodNumber = StringUtils.getStringValue(dataMap.get(DimEntityNumEnum.PERIOD.getNumber().toLowerCase() + "_t"));
        String currencyNumber = StringUtils.getStringValue(dataMap.get(DimEntityNumEnum.CURRENCY.getNumber().toLowerCase() + "_t"));
        // Checks are matched by getValue and run in the caller's order; a check type with no
        // branch leaves msg empty and passes.
        for (CheckListEnum checkListEnum : checkListAfterMatch) {
            String msg = StringUtils.getEmpty();
            if (checkListEnum.getValue() == CheckListEnum.OrgWritePermission.getValue()) {
                msg = checkOrgWritePermission(modelId, modelNumber, orgNumber);
            } else if (checkListEnum.getValue() == CheckListEnum.PeriodOpen.getValue()) {
                msg = checkPeriodOpen(modelId, modelNumber, orgNumber, scenarioNumber, yearNumber, periodNumber);
            } else if (checkListEnum.getValue() == CheckListEnum.MergeECFlowstatus.getValue()) {
                msg = checkMergeECFlowStatus(modelId, modelNumber, orgNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber);
            } else if (checkListEnum.getValue() == CheckListEnum.EntVersion.getValue()) {
                msg = checkEntVersion(modelId, modelNumber, orgNumber, scenarioNumber, yearNumber, periodNumber);
            } else if (checkListEnum.getValue() == CheckListEnum.ConInput.getValue()) {
                msg = checkConInput(modelId, modelNumber, orgNumber);
            } else if (checkListEnum.getValue() == CheckListEnum.Conversion.getValue()) {
                msg = checkConversion(modelId, modelNumber, orgNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber);
            } else if (checkListEnum.getValue() == CheckListEnum.DataLock.getValue()) {
                // Only lock dimensions that have a value in this row go into the member map; when
                // none do, checkDataLock passes without querying locks.
                List<String> lockDimNumbers = DataLockHelper.getLockDimNumbers(modelId);
                Map<String, String> lockMemberMap = new HashMap<>(16);
                for(String dimNumber : lockDimNumbers) {
                    Object value = dataMap.get(dimNumber.toLowerCase() + "_t");
                    if (value != null) {
                        lockMemberMap.put(dimNumber, StringUtils.getStringValue(value));
                    }
                }
                // The extended-model number, not the model number, is passed here, because the
                // lock check looks up the extended model's lock scenes.
                msg = checkDataLock(modelId, extModelNumber, orgNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber, lockMemberMap);
            }
            // The first failing check ends the loop, so later checks in the array never run for
            // this row.
            if (StringUtils.isNotEmpty(msg)) {
                return Pair.onePair(false, msg);
            }
        }
        return Pair.onePair(true, StringUtils.getEmpty());
    }

    private String checkOrgWritePermission(long modelId, String modelNumber, String orgNumber) {
        // The key holds only model id and org number, so within one thread the answer for an org
        // is computed once and reused for every row of that org.
        String cacheKey = "checkOrgWritePermission_" + modelId + "$" + orgNumber;
        return ThreadCache.get(cacheKey, () -> {
            PermissionService permissionServiceImpl = PermissionServiceImpl.getInstance(modelId);
            // Administrators skip the member and permission lookups and always pass.
            if (!permissionServiceImpl.isAdmin()) {
                long orgDimId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.ENTITY.getNumber());
                long orgId = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getId();
                if (!permissionServiceImpl.hasWritePerm(orgDimId, orgId)) {
                    return ResManager.loadKDString("当前用户无此组织数据写入权限。", "DIBcmSpiServiceImpl_1",
                            "fi-bcm-business", new Object[0]);
                }
            }
            return StringUtils.getEmpty();
        });
    }

    private String checkPeriodOpen(long modelId, String modelNumber, String orgNumber, String scenarioNumber, String yearNumber, String periodNumber) {
        // The key covers org, scenario, year and period, since the period status differs per
        // combination.
        String cacheKey = "checkPeriodOpen_" + modelId + "$" + orgNumber + "$" + scenarioNumber + "$" + yearNumber + "$" + periodNumber;
        return ThreadCache.get(cacheKey, () -> {
            // 期间控制参数
            boolean periodManage = ConfigServiceHelper.getBoolParam(modelId, "CM012");
            // The period status is checked only when model parameter CM012 is on; otherwise every
            // period passes.
            if (periodManage) {
                long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, scenarioNumber).getId();
                long yearId = MemberReader.findFyMemberByNum(modelNumber, yearNumber).getId();
                long periodId = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber).getId();;
                // Checks the "datastatus" column of the period setting for the resolved org,
                // scenario, year and period ids.
                if (!PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus")) {
                    return ResManager.loadKDString("当前组织“数据期间”未开启或已关闭。", "DIBcmSpiServiceImpl_2",
                            "fi-bcm-business", new Object[0]);
                }
            }
            return StringUtils.getEmpty();
        });
    }

    private String checkMergeECFlowStatus(long modelId, String modelNumber, String orgNumber, String scenarioNumber, String yearNumber, String periodNumber, String currencyNumber) {
        String cacheKey = "checkMergeECFlowStatus_" + modelId + "$" + orgNumber + "$" + scenarioNumber + "$" + yearNumber + "$" + periodNumber + "$" + currencyNumber;
        return ThreadCache.get(cacheKey, () -> {
            // Starts empty so that a blank currency never fails: the set is left empty and cannot
            // contain the org.
            Set<Long> orgSet = new HashSet<>(16);
            long orgId = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getId();
            if (StringUtils.isNotEmpty(currencyNumber)) {
                long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, scenarioNumber).getId();
                long yearId = MemberReader.findFyMemberByNum(modelNumber, yearNumber).getId();
                long periodId = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber).getId();
                // The EC and DC currencies share one flow-status lookup; any other currency number
                // uses the currency-specific lookup with a one-org set.
                if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
                    orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, scenarioId, yearId, periodId, orgId);
                } else {
                    orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgsCur(modelId, scenarioId, yearId, periodId,
                            currencyNumber, Sets.newHashSet(orgId));
                }
            }
            // The row fails when the lookup returns this org among those with a blocking flow
            // status.
            if (orgSet.contains(orgId)) {
                return ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档。", "DIBcmSpiServiceImpl_3",
                        "fi-bcm-business", new Object[0]);
            }
            return StringUtils.getEmpty();
        });
    }

    private String checkEntVersion(long modelId, String modelNumber, String orgNumber, String scenarioNumber, String yearNumber, String periodNumber) {
        String cacheKey = "checkEntVersion_" + modelId + "$" + orgNumber + "$" + scenarioNumber + "$" + yearNumber + "$" + periodNumber;
        return ThreadCache.get(cacheKey, () -> {
            // 如果组织未版本化,则不能采集
            long orgId = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getId();
            long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, scenarioNumber).getId();
            long yearId = MemberReader.findFyMemberByNum(modelNumber, yearNumber).getId();
            long periodId = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber).getId();
            // The row fails when MergeControlHelper.isQuoteLocked reports true for this org,
            // scenario, year and period.
            boolean isEnver = MergeControlHelper.isQuoteLocked(modelId, scenarioId, yearId, periodId, orgId);
            if (isEnver) {
                return ResManager.loadKDString("当前组织未版本化。", "DIBcmSpiServiceImpl_4",
                        "fi-bcm-business", new Object[0]);
            }
            return StringUtils.getEmpty();
        });
    }

    private String checkConInput(long modelId, String modelNumber, String orgNumber) {
        String cacheKey = "checkConInput_" + modelId + "$" + orgNumber;
        return ThreadCache.get(cacheKey, () -> {
            // Leaf orgs always pass; a non-leaf org passes only when the model allows consolidated
            // input for integration.
            if (!MemberReader.findEntityMemberByNum(modelNumber, orgNumber).isLeaf()) {
                if (!ConfigServiceHelper.getIsConInput(modelId, IsConInputTypeEnum.INTEGRATION.getNumber())) {
                    return ResManager.loadKDString("合并组织不能执行采集。", "DIBcmSpiServiceImpl_5",
                            "fi-bcm-business", new Object[0]);
                }
            }
            return StringUtils.getEmpty();
        });
    }

    private String checkConversion(long modelId, String modelNumber, String orgNumber, String scenarioNumber, String yearNumber, String periodNumber, String currencyNumber) {
        String cacheKey = "checkConversion_" + modelId + "$" + orgNumber + "$" + scenarioNumber + "$" + yearNumber + "$" + periodNumber + "$" + currencyNumber;
        return ThreadCache.get(cacheKey, () -> {
            // EC and DC rows always pass; any other currency must appear among the currencies the
            // convert service allows for input for this org and period.
            if (!"EC".equals(currencyNumber) && !"DC".equals(currencyNumber)) {
                long orgId = MemberReader.findEntityMemberByNum(modelNumber, orgNumber).getId();
                long scenarioId = MemberReader.findScenaMemberByNum(modelNumber, scenarioNumber).getId();
                long yearId = MemberReader.findFyMemberByNum(modelNumber, yearNumber).getId();
                long periodId = MemberReader.findPeriodMemberByNum(modelNumber, periodNumber).getId();
                Set<String> currencyNumberSet = ConvertServiceHelper.getCanInputDataCurrencyNumberSet(
                        modelId, scenarioId, yearId, periodId, orgId);
                if (!currencyNumberSet.contains(currencyNumber)) {
                    return ResManager.loadKDString("该组织“非本位币”未设置“不折算”。", "DIBcmSpiServiceImpl_6",
                            "fi-bcm-business", new Object[0]);
                }
            }
            return StringUtils.getEmpty();
        });
    }

    private String checkDataLock(long modelId, String extModelNumber, String orgNumber, String scenarioNumber, String yearNumber,
                              String periodNumber, String currencyNumber, Map<String, String> lockMemberMap) {
        // An empty member map passes at once and leaves nothing in ThreadCache.
        if (lockMemberMap.isEmpty()) {
            return StringUtils.getEmpty();
        } else {
            // The member map enters the key through its hashCode, so rows with equal lock-member
            // maps and equal fixed members share one cached answer.
            String cacheKey = "checkDataLock_" + modelId + "$" + extModelNumber + "$" + orgNumber + "$" + scenarioNumber
                    + "$" + yearNumber + "$" + periodNumber + "$" + currencyNumber + "$" + lockMemberMap.hashCode();
            return ThreadCache.get(cacheKey, () -> {
                LockCheckResult checkResult = checkDataLockBat(modelId, extModelNumber, orgNumber, scenarioNumber,
                        yearNumber, periodNumber, currencyNumber, lockMemberMap);
                // checkData treats the returned global error as a failure only when it is
                // non-empty.
                return checkResult.getGlobalError();
            });
        }
    }

    /**
     * Chooses between two lock tests: when the named extended model has lock scenes, only locks on
     * those scenes are checked; otherwise the plain multi-dimensional lock on the member map is
     * checked. Only the first locked stage is put into the global error.
     */
    public LockCheckResult checkDataLockBat(long modelId, String extModelNumber, String orgNumber, String scenarioNumber, String yearNumber, String periodNumber, String currencyNumber, Map<String, String> lockMemberMap) {
        LockCheckResult result = new LockCheckResult();
        Set<Long> lockScenes = new HashSet<>(16);
        // With no extended-model number or no matching extended model, lockScenes stays empty and
        // the plain lock test below is used.
        if (StringUtils.isNotEmpty(extModelNumber)) {
            QFBuilder qb = new QFBuilder("model", "=", modelId).and("number", "=", extModelNumber);
            DynamicObject extendModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "lockscene", qb.toArray());
            if (extendModel != null) {
                // Collects the ids of the base-data entries in the "lockscene" collection of the
                // extended model.
                lockScenes = extendModel.getDynamicObjectCollection("lockscene").stream().map(m -> m.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
            }
        }
        boolean isLockScene = !lockScenes.isEmpty();
        MultiDimLockScope multiDimLockScope = MultiDimLockService.getInstance()
                .queryMultiDimLockScopeByNumber(modelId, orgNumber, scenarioNumber, yearNumber, periodNumber, currencyNumber);
        if (isLockScene) {
            // 扩展模型锁定
            kd.fi.bcm.common.Pair<Boolean, List<kd.fi.bcm.common.Pair<String, String>>> lock = multiDimLockScope.isLockedForExtendDim(lockMemberMap, lockScenes);
            // A lock counts only when the flag is true and at least one stage pair is returned;
            // the first pair's first value names the stage in the message.
            if(lock.p1 && lock.p2 != null && !lock.p2.isEmpty()) {
                result.setGlobalError(String.format(ResManager.loadKDString("拓展模型“%1$s”已锁定阶段“%2$s”。", "DIBcmSpiServiceImpl_7",
                        "fi-bcm-business", new Object[0]), extModelNumber, lock.p2.get(0).p1));
            }
        } else {
            kd.fi.bcm.common.Pair<Boolean, List<kd.fi.bcm.common.Pair<String, String>>> multiDimLockScopeLocked = multiDimLockScope.isLocked(lockMemberMap);
            // Same rule as the extended-model branch, but the message shows the whole member map
            // as the locked combination.
            if (multiDimLockScopeLocked.p1 && multiDimLockScopeLocked.p2 != null && !multiDimLockScopeLocked.p2.isEmpty()) {
                result.setGlobalError(String.format(ResManager.loadKDString("锁定维度组合%1$s已锁定，阶段%2$s。", "DIBcmSpiServiceImpl_9",
                        "fi-bcm-business", new Object[0]), lockMemberMap.toString(), multiDimLockScopeLocked.p2.get(0).p1));
            }
        }
        return result;
    }

    @Override
    public Pair<Boolean, List<Object[]>> saveExBcmData(Long modelId, Long exModelId, List<String> dimFieldList,
                                                       List<String> extendFieldList, List<String> metricList,
                                                       List<Map<String, Object>> datalist, boolean isDeleteOldData) {
        // Uses the model's short number, which also becomes the modelnumber filter value when old
        // data is removed.
        String modelNumber = MemberReader.findModelSNumberById(modelId);
        // 拓展模型
        ExtendsModel extendsModel = new ExtendsModel(exModelId);
        String extendsModelNumber = extendsModel.getNumber();
        EDSaveComInfo eci = new EDSaveComInfo(modelNumber, extendsModel.getExtendsGroupNumber(), extendsModelNumber);
        // Unique-value checking inside the save is turned off; uniqueness is handled here, before
        // saving, by removeOldData when overwriting.
        eci.setIgnoreuniquevalue(true);
        eci.setSrcStr("epdm.di");
        Map<String, String> fixDim = new HashMap<>(16);

        // Field numbers flagged for unique check, kept in field order so composite keys built
        // later line up with the query columns.
        Set<String> uniqueKeySet = checkUnique(extendsModel.getFieldEntry());
        //选了覆盖则会传这个值
        Set<String> checkUniqueKeySet = new HashSet<>(16);
        // Metric fields become value columns and extend fields become dimension columns; each row
        // passes its values in the same list order.
        eci.setCols(metricList.toArray(new String[]{}));
        eci.setDims(extendFieldList.toArray(new String[]{}));
        for (int i = 0; i < datalist.size(); i++) {
            Map<String, Object> data = datalist.get(i);
            // Fixed dimension values are taken from the first row only and applied to the whole
            // batch.
            if (i == 0) {
                dimFieldList.forEach(e -> fixDim.put(e, data.get(e).toString()));
            }
            String[] dimDatas = extendFieldList.stream().map(data::get).toArray(String[]::new);
            Object[] extDatas = metricList.stream().map(data::get).toArray();
            eci.addValue(extDatas, dimDatas);
            // Records each row's composite unique key, but only when old data is to be
            // overwritten.
            addCheckUniqueKey(checkUniqueKeySet, isDeleteOldData, uniqueKeySet, data);
        }
        eci.setFixDim(fixDim);
        // Removal runs before the save, so the new rows replace matching stored rows rather than
        // being checked against them.
        if (isDeleteOldData) {
            String extendDataEntity = getExtendDataEntity(extendsModel.getExtendsGroupType());
            //如果选了覆盖删除旧的
            Map<String, String> userDefDim2Mapped = DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(modelId, false);
            Map<String, String> extField2Mapped = extendsModel.getExtFieldEntry().stream().collect(Collectors.toMap(e -> e.getExtField().getNumber(), v -> v.getExtField().getMapped()));

            removeOldData(modelNumber, extendsModelNumber, extendDataEntity, uniqueKeySet, userDefDim2Mapped, extField2Mapped, fixDim, datalist, checkUniqueKeySet);
        }
        ExtDataServiceHelper.saveData(eci);
        List<Object[]> errorvalues = eci.getErrorvalues();
        // Only the first 100 error rows are returned; the flag in the pair is true whatever errors
        // were collected.
        if (errorvalues.size() > 100) {
            errorvalues = errorvalues.subList(0, 100);
        }
        return Pair.onePair(true, errorvalues);
    }

    protected void addCheckUniqueKey(Set<String> checkUniqueKeySet, boolean isDeleteOldData, Set<String> uniqueKeySet, Map<String, Object> data) {
        // Without overwrite no key set is needed, so the set stays empty.
        if(!isDeleteOldData){
            return;
        }
        // Joins the normalized value of each unique field with a trailing ";", in uniqueKeySet
        // order; for example, "A" and BigDecimal 1.50 give "A;1.5;", and a null value gives an
        // empty slot, as in "A;;".
        StringBuilder sb = new StringBuilder(16);
        for (String key : uniqueKeySet) {
            Object o = data.get(key);
            String keyStr = getKeyStr(o);
            sb.append(keyStr).append(";");
        }
        checkUniqueKeySet.add(sb.toString());
    }

    /**
     * Normalizes values so that a row value and a stored value compare equal as strings: null
     * becomes "", dates go through DateTimeUtils.format, and BigDecimal 10.00 strips to 1E+1 and
     * prints plainly as "10".
     */
    protected String getKeyStr(Object o) {
        if (o == null) {
            return "";
        } else if (o instanceof Date) {
            return DateTimeUtils.format((Date) o);
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).stripTrailingZeros().toPlainString();
        } else {
            return o.toString();
        }
    }

    protected String getExtendDataEntity(String extendsGroupType) {
        String extendDataEntity = "bcm_extenddata";
        // Transaction-type extend groups are stored in "bcm_extenddata_bus"; every other group
        // type uses "bcm_extenddata".
        if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsGroupType)) {
            extendDataEntity = "bcm_extenddata_bus";
        }
        return extendDataEntity;
    }

    protected Set<String> checkUnique(List<FieldEntry> fieldEntry) {
        // A LinkedHashSet keeps field order and drops repeated numbers.
        Set<String> uniqueKeySet = new LinkedHashSet<>(16);
        for (FieldEntry entry : fieldEntry) {
            if (entry.getUniqueCheck()) {
                uniqueKeySet.add(entry.getNumber());
            }
        }
        return uniqueKeySet;
    }

    protected void removeOldData(String modelNumber, String extendsModelNumber, String extendDataEntity, Set<String> uniqueKeySet, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped, Map<String, String> fixDim, List<Map<String, Object>> datas,Set<String> checkUniqueKeySet) {
        // Without unique fields there is no way to match old rows, so nothing is deleted.
        if (CollectionUtil.isEmpty(uniqueKeySet)) {
            return;
        }
        QFilter qf = new QFilter("modelnumber", "=", modelNumber);
        qf.and("datamodel", "=", extendsModelNumber);
        fixDim.forEach((dimNum, v) -> {
            // For the Process dimension, a fixed value of EIRpt is matched against stored IRpt
            // rows; for Entity, the org column is filtered as well as the entity column.
            if ("Process".equals(dimNum) && "EIRpt".equals(v)) {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH), "=", "IRpt");
            } else {
                qf.and(dimNum.toLowerCase(Locale.ENGLISH), "=", v);
                if ("Entity".equals(dimNum)) {
                    qf.and("org", "=", v);
                }
            }
        });


        // Adds one IN filter per unique field, built from that field's values across all incoming
        // rows, with the field name turned into its stored column.
        getUniqueAttrMap(uniqueKeySet, datas).forEach((fieldNumber, v) -> qf.and(turnAttr(fieldNumber, userDefDim2Mapped, extField2Mapped), "in", v));
        StringBuilder selectField = new StringBuilder(16);
        Set<String> uniqueKeySet2Field = new LinkedHashSet<>(16);
        // Selects the same columns, in the same order, that addCheckUniqueKey used, so the
        // composite keys built from query rows match those built from incoming rows.
        for (String key : uniqueKeySet) {
            String key2Field = turnAttr(key, userDefDim2Mapped, extField2Mapped);
            selectField.append(",").append(key2Field);
            uniqueKeySet2Field.add(key2Field);
        }
        DataSet load = QueryServiceHelper.queryDataSet("getCanDeleteIds", extendDataEntity, "id" + selectField, qf.toArray(),null);
        List<Long> cantDeleteIds = new ArrayList<>(16);
        try {
        // The IN filters match a superset: incoming rows (A,1) and (B,2) also match a stored
        // (A,2). That row's key "A;2;" is not in the incoming key set, so it is kept; only exact
        // composite matches are collected for deletion.
        while (load.hasNext()) {
            Row dynamicObject = load.next();
            StringBuilder sb = new StringBuilder(16);
            for (String key : uniqueKeySet2Field) {
                Object o = dynamicObject.get(key);
                String keyStr = getKeyStr(o);
                sb.append(keyStr).append(";");
            }
            if(checkUniqueKeySet.contains(sb.toString())){
                cantDeleteIds.add(dynamicObject.getLong("id"));
            }
        }
        } finally {
            // Closes the dataset in finally so it is released even if reading a row throws.
            load.close();
        }
        // Deletes every collected id from the same entity that was queried.
        QFilter deleteQf = new QFilter("id", "in", cantDeleteIds);
        DeleteServiceHelper.delete(extendDataEntity, new QFilter[]{deleteQf});
    }

    /**
     * A user-defined dimension mapping is tried first, then an extended-field mapping; otherwise
     * the name is lowercased, so "Account" with no mapping becomes "account".
     */
    protected String turnAttr(String attrName, Map<String, String> userDefDim2Mapped, Map<String, String> extField2Mapped) {
        if (userDefDim2Mapped.containsKey(attrName)) {
            return userDefDim2Mapped.get(attrName);
        }
        if (extField2Mapped.containsKey(attrName)) {
            return extField2Mapped.get(attrName);
        }
        return attrName.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Gives each unique field a list holding that field's value from every row, in row order,
     * keeping nulls and duplicates.
     */
    protected Map<String, List<Object>> getUniqueAttrMap(Set<String> uniqueKeySet, Collection<Map<String, Object>> datas) {
        Map<String, List<Object>> uniqueAttrMap = new HashMap<>();
        for (Map<String, Object> map : datas) {
            uniqueKeySet.forEach(unique -> uniqueAttrMap.computeIfAbsent(unique, e -> new ArrayList<>()).add(map.get(unique)));
        }
        return uniqueAttrMap;
    }
}
