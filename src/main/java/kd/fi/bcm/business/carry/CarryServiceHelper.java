/*
 * Carries balances and exchange rates from a prior period into a target period of a consolidation
 * cube, and answers which earlier period, year and scenario feeds each target period. simpleCarry
 * does the main work: it clears CWP/AutoCWP audit-trail cells at the target, runs V expressions in
 * account batches through CarryInfo, and reruns them for the entity/account pairs named in the
 * carry map's special entries. It then carries rate accounts and, through getExchangeData, the
 * rate-table rows. carryYear finds the source through getCarryLastSetting, calls simpleCarry and
 * records one bcm_carryentity per organisation. The lookup methods read the same bcm_carrymap
 * form, and two of them cache their results through ThreadCache under keys built from their
 * arguments.
 */
package kd.fi.bcm.business.carry;

import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.BatchUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 结转服务
 */
public class CarryServiceHelper {


    public final static List<String> CT_DATAFROMISNULL = Arrays.asList("BBOY", "BBOY01", "BBOY02", "BBOY03", "BBOY04", "BFLY", "BOP");
    /**
     * Key of the range code inside each {id, scope} map of a special entry's dimension-scope JSON;
     * its value is parsed with Integer.valueOf and handed to RangeEnum.getRangeByVal.
     */
    private final static String SCOPE = "scope";
    /**
     * Separator of composite keys such as "scene|period" and "entity|account". String.split reads
     * a regex, and a bare "|" there means alternation, so every split in this class escapes it as
     * "\\|".
     */
    private final static String KEY_SPLIT = "|";

    /**
     * Copies the prior period's data into the target period for the given orgs. Returns a builder
     * listing the special-scope members used, as "number@rangeName," items, or an empty builder
     * when no special pair applied. lastScenario, fyNum and perNum name the source; scenario,
     * tarFyNum and tarPerNum name the target. A null or empty accountNums carries every
     * non-exchange-rate account and all rate accounts; otherwise only the given accounts are
     * carried, with exchange-rate accounts split off into the rate step. A null currency adds no
     * currency filter or pair.
     */
    public static StringBuilder simpleCarry(long modelId, String cube, String lastScenario, String fyNum, String perNum, String scenario, String tarFyNum, String tarPerNum, Set<String> orgNums, Set<String> accountNums, String currency) {
        StringBuilder sb = new StringBuilder();
        Set<String> exchangeRateAccounts = new HashSet<>();

        // Holds the non-exchange-rate accounts to carry; it is assigned once so the lambdas
        // further down can read it.
        final String[] mainAccounts;
        if (!CollectionUtils.isEmpty(accountNums)) {
            QFilter qfModel = new QFilter("model", "=", modelId);
            QFilter qfAccount = new QFilter("number", "in", accountNums);
            DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype", new QFilter[]{qfModel, qfAccount});
            Set<String> normalNums = new HashSet<>();
            for (DynamicObject dyn : cols) {
                // Accounts without an account type are dropped here, so they join neither the
                // balance carry nor the rate carry.
                if (dyn.getString("accounttype") == null) {
                    continue;
                }
                // Exchange-rate accounts are not carried as balances; they are only kept to choose
                // which rate carries run further down.
                if (dyn.getString("accounttype").equals(AccountTypeEnum.EXCHANGERATE.index)) {
                    exchangeRateAccounts.add(dyn.getString("number"));
                    continue;
                }
                normalNums.add(dyn.getString("number"));
            }
            mainAccounts = normalNums.toArray(new String[0]);
        } else {
            // With no account list, every non-exchange-rate account of the model is carried.
            mainAccounts = getAccount(modelId);
        }
        // With no balance accounts, the CWP clearing, the regular pass and the special pass are
        // all skipped, but the rate carry below still runs.
        if (mainAccounts.length > 0) {

            final boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(modelId);

            // Target pairs shared by the regular and special passes. They rewrite year and period
            // to the target, set the change type to BFLY when that dimension exists, and set the
            // currency when one is given.
            PairList<String, String> targPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), tarFyNum);
            targPairList.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
            if (existChangeTypeDimension) {
                targPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
            }
            if (currency != null) {
                targPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            }
            // Clears the CWP and AutoCWP cells of the same target slice before any V expression of
            // this call runs.
            doDeleteCWP(modelId, cube, scenario, tarFyNum, tarPerNum, orgNums, mainAccounts, currency);
            //把结转的科目分页处理

            Long carryAccountPageSizeLong = ParamSettingServiceHelper.getInt(modelId, "carryAccountPageSize");
            // The model parameter carryAccountPageSize replaces the default of 5000 accounts per
            // batch only when it lies in 1..500000; null, zero, negative or larger values keep
            // 5000.
            int batchSizeInt = 5000;
            if (carryAccountPageSizeLong != null && carryAccountPageSizeLong > 0 && carryAccountPageSizeLong <= 500000) {
                batchSizeInt = carryAccountPageSizeLong.intValue();
            }
            // Regular pass: every main account for every requested org, read from lastScenario,
            // fyNum and perNum.
            runCommonV(cube, lastScenario, scenario, fyNum, perNum, orgNums, currency, mainAccounts, existChangeTypeDimension, targPairList, batchSizeInt);
            //处理特殊配置的字典结转
            Map<String, Map<String, List<String>>> carrySpecialSetting = getCarrySpecialSetting(cube, scenario, tarFyNum);
            Map<String, List<String>> specialSettings = carrySpecialSetting.get(tarPerNum);
            if (specialSettings != null) {
                // Maps each "entity|account" pair handled by a special setting to that setting's
                // "scene|period" source key.
                Map<String, String> specialMap = new HashMap<>(16);
                specialSettings.forEach((key, val) -> {
                    String[] split = key.split("\\" + KEY_SPLIT);
                    // A setting keyed by the target scenario with source period perNum is skipped;
                    // every other key feeds specialMap.
                    if (split[0].equals(scenario) && split[1].equals(perNum)) {
                        return;
                    }
                    for (String v : val) {
                        // Each JSON string maps a dimension sign to a list of {id, scope} maps.
                        // Only the Account and Entity signs are used below; other dimensions are
                        // ignored.
                        Map<String, List<Map<String, String>>> tempMapList = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(v, Map.class);
                        Set<String> entities = new HashSet<>(16);
                        //科目范围
                        Set<String> accounts = new HashSet<>(16);
                        tempMapList.forEach((dim, scopes) -> {
                            Map<String, Integer> idScopeMap = new HashMap<>(16);
                            if (CollectionUtils.isNotEmpty(scopes)) {
                                scopes.forEach(map -> {
                                    // When an id appears twice within one dimension, the scope
                                    // read last is kept.
                                    idScopeMap.put(map.get("id"), Integer.valueOf(map.get(SCOPE)));
                                });
                            }
                            if (dim.equals(SysDimensionEnum.Account.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    // Each member id and its range are expanded by MembRangeItem
                                    // into the matching account numbers, and the member number and
                                    // range name are appended to sb.
                                    String accountNum = MemberReader.findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id)).getNumber();
                                    MembRangeItem membRangeItem = new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum, RangeEnum.getRangeByVal(scope), false, modelId);
                                    membRangeItem.matchItems(c -> {
                                        accounts.add(c.number);
                                    });
                                    sb.append(accountNum).append("@").append(RangeEnum.getRangeByVal(scope).getName()).append(",");
                                });

                            } else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id)).getNumber();
                                    MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), entityNum, RangeEnum.getRangeByVal(scope), false, modelId);
                                    membRangeItem.matchItems(c -> {
                                        entities.add(c.number);
                                    });
                                    sb.append(entityNum).append("@").append(RangeEnum.getRangeByVal(scope).getName()).append(",");
                                });
                            }
                        });
                        // An empty entity or account scope puts no limit on that dimension: it
                        // falls back to the requested orgs or to the main accounts.
                        Set<String> specialEntities = entities;
                        Set<String> specialAccounts = accounts;
                        HashSet<String> mainAs = new HashSet<>(Arrays.asList(mainAccounts));
                        if (specialEntities.isEmpty()) {
                            specialEntities = orgNums;
                        }
                        if (specialAccounts.isEmpty()) {
                            specialAccounts = mainAs;
                        }
                        //保持特殊配置的字典与常规结转的字典没有交集,先把科目和公司明细拿出来
                        for (String entity : specialEntities) {
                            for (String account : specialAccounts) {
                                if (orgNums.contains(entity) && mainAs.contains(account)) {
                                    specialMap.put(entity + KEY_SPLIT + account, key);
                                }
                            }
                        }
                    }

                });
                if (specialMap.size() > 0) {
                    //汇总需要跑得结转明细(公司 + 期间，科目)
                    Map<String, Set<String>> entScenePeriodAccounts = new HashMap<>(16);
                    // Regroups specialMap by entity and source, keyed "entity|scene|period" with
                    // the set of accounts. For example "E1|A1"->"S1|P06" and "E1|A2"->"S1|P06"
                    // become "E1|S1|P06" -> {A1, A2}, so one run covers all accounts of an entity
                    // that share a source.
                    specialMap.forEach((key, value) -> {
                        String[] splits = key.split("\\" + KEY_SPLIT);
                        String ent = splits[0];
                        String acc = splits[1];
                        entScenePeriodAccounts.putIfAbsent(ent + KEY_SPLIT + value, new HashSet<>());
                        entScenePeriodAccounts.get(ent + KEY_SPLIT + value).add(acc);
                    });
                    //每个公司跑一次V
                    int finalBatchSizeInt = batchSizeInt;
                    entScenePeriodAccounts.forEach((key, value) -> {
                        // Each group's run is handed to BatchProcessHelper.handleSync; the split
                        // yields [entity, sourceScene, sourcePeriod].
                        BatchProcessHelper.handleSync(() -> {
                            String[] splits = key.split("\\" + KEY_SPLIT);
                            Set<String> orgs = new HashSet<>(16);
                            orgs.add(splits[0]);
                            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(cube, splits[0]);
                            //非末级取子节点
                            if (!orgNode.isLeaf()) {
                                for (IDNumberTreeNode child : orgNode.getChildren()) {
                                    // Children are added as "parent_child", the form that
                                    // carryYear also builds, alongside the parent number itself.
                                    orgs.add(orgNode.getNumber() + "_" + child.getNumber());
                                }
                            }
                            // The group's source scene and period replace lastScenario and perNum.
                            // fyNum, the target pairs and the batch size stay those of the regular
                            // pass, and this run is started after the regular pass has written the
                            // same target slice.
                            runCommonV(cube, splits[1], scenario, fyNum, splits[2], orgs, currency, value.toArray(new String[0]), existChangeTypeDimension, targPairList, finalBatchSizeInt);
                        });
                    });
                }else{
                    // No special pair applied, so the scope text gathered above is dropped;
                    // carryYear reads an empty result as meaning no special carry ran.
                    if(sb.length() > 0) sb.setLength(0);
                }
            }
        }
        // 处理汇率的结转
        Map<String, String> carrymap = new HashMap<>();
        // Without an account list, all three standard rate accounts are carried. Each user-defined
        // rate account x that does not start with "boy" is also carried into "boyx".
        if (CollectionUtils.isEmpty(accountNums)) {
            carrymap.put("ClosingRate", "BOYRate");
            carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
            carrymap.put("AverageRate", "BOYAverageRate");
            handleUserDefineN(modelId, carrymap);
        } else {
            // With an account list, only the BOY rate targets that appear in it are carried, and
            // no user-defined rates are added.
            if (!exchangeRateAccounts.isEmpty()) {
                if (exchangeRateAccounts.contains("BOYRate")) {
                    carrymap.put("ClosingRate", "BOYRate");
                }
                if (exchangeRateAccounts.contains("BOYUserdefinedRate")) {
                    carrymap.put("UserdefinedRate", "BOYUserdefinedRate");
                }
                if (exchangeRateAccounts.contains("BOYAverageRate")) {
                    carrymap.put("AverageRate", "BOYAverageRate");
                }
            }
        }
        //获取启用汇率的组织
        if (!carrymap.isEmpty()) {
            Map<String, Long> exchangeScheme = new HashMap<>(16);
            // Maps entity number to id for the model's entities flagged isexchangerate; only the
            // requested orgs among them take part in the rate carry.
            QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                    new QFBuilder("model", "=", modelId).add("isexchangerate", "=", "1").toArray())
                    .forEach(o -> exchangeScheme.put(o.getString("number"), o.getLong("id")));
            Set<String> leftOrg = orgNums.stream().filter(exchangeScheme::containsKey).collect(Collectors.toSet());
            if (!leftOrg.isEmpty()) {
                // One CarryInfo, filtered by target scenario and these orgs, collects one
                // expression per rate pair and runs them all in a single runVExpress.
                CarryInfo info = getComCarryInfo(cube, scenario, leftOrg);
                info.prepareRun();
                info.setOlapSourceType(OlapSourceEnum.S2);
                carrymap.forEach((key, value) -> {
                    // The target is the BOY rate account in the target year and period; the source
                    // is the rate account in lastScenario, fyNum and perNum. A given currency goes
                    // on both sides. For example, ClosingRate in the source period feeds BOYRate
                    // in the target period.
                    PairList<String, String> targPairList1 = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), value);
                    targPairList1.addPair(DimTypesEnum.YEAR.getNumber(), tarFyNum);
                    targPairList1.addPair(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
                    PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.ACCOUNT.getNumber(), key);
                    srcPairList.addPair(DimTypesEnum.SCENARIO.getNumber(), lastScenario);
                    srcPairList.addPair(DimTypesEnum.YEAR.getNumber(), fyNum);
                    srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
                    if (currency != null) {
                        targPairList1.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
                        srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
                    }
                    info.addOneRunExpress(targPairList1, srcPairList);
                });
                info.runVExpress();
                // Entity ids of those orgs, taken from the same query, select the rate-table rows
                // to copy.
                Set<Long> leftOrgId = leftOrg.stream().map(exchangeScheme::get).collect(Collectors.toSet());
                // After the cube carry, getExchangeData copies the rate-table rows of the same
                // orgs from the source slice into the target slice.
                getExchangeData(modelId, cube, scenario, tarFyNum, tarPerNum, lastScenario, fyNum, perNum, leftOrgId);
            }
        }
        return sb;
    }

    /**
     * Adds each user-defined rate account from ExchageRateServiceHelper that does not start with
     * "boy" to carrymap, as source v with target "boy"+v.
     */
    private static void handleUserDefineN(Long modelId, Map<String, String> carrymap) {
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
        userdefinedRates.stream().filter(s -> !s.startsWith("boy")).forEach(v -> carrymap.put(v, "boy" + v));
    }

    /**
     * For the same user-defined rate fields, copies source field v into target field "boy"+v when
     * the value is non-null and not zero. A zero or missing value leaves the target field as it
     * was.
     */
    private static void handleUserDefineN(Long modelId, DynamicObject source, DynamicObject target) {
        Set<String> userdefinedRates = ExchageRateServiceHelper.getUserdefinedrateAccountIgnoreCase(modelId);
        userdefinedRates.stream().filter(s -> !s.startsWith("boy")).forEach(v -> {
            if (source.get(v) != null && source.getBigDecimal(v).compareTo(BigDecimal.ZERO) != 0) {
                target.set("boy" + v, source.get(v));
            }
        });
    }

    /**
     * Runs the balance carry over mainAccounts in the chunks that BatchUtils.batchArrayConsume
     * hands over, with the page size as the chunk size. Each chunk gets its own CarryInfo filtered
     * by target scenario, orgNums and the chunk's accounts. The source pairs set scenario
     * lastScenario, year fyNum and period perNum, plus the EndingBalance change type when that
     * dimension exists and the currency when given; the shared targPairList sets the target side.
     */
    private static void runCommonV(String cube, String lastScenario, String scenario, String fyNum, String perNum, Set<String> orgNums, String currency, String[] mainAccounts, boolean existChangeTypeDimension, PairList<String, String> targPairList, int carryAccountPageSizeInt) {
        BatchUtils.batchArrayConsume(mainAccounts, carryAccountPageSizeInt, itemMainAccounts -> {
            CarryInfo info = getComCarryInfo(cube, scenario, orgNums);
            PairList<String, String> srcPairList = PairList.newWithParam(DimTypesEnum.YEAR.getNumber(), fyNum).addPair(DimTypesEnum.SCENARIO.getNumber(), lastScenario);
            info.addFilter(DimTypesEnum.ACCOUNT.getNumber(), itemMainAccounts.toArray(new String[0]));
            // Filters are added before prepareRun, and the source type and expression after it, as
            // in every use of CarryInfo in this class.
            info.prepareRun();
            info.setOlapSourceType(OlapSourceEnum.S2);
            srcPairList.addPair(DimTypesEnum.PERIOD.getNumber(), perNum);
            if (existChangeTypeDimension) {
                srcPairList.addPair(DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
            }
            if (currency != null) {
                srcPairList.addPair(DimTypesEnum.CURRENCY.getNumber(), currency);
            }

            info.addOneRunExpress(targPairList, srcPairList);
            info.runVExpress();
        });
    }

    /**
     * 获取特殊配置
     *
     * @param modelNum
     * @param scenario
     * @param yearNum
     * @return
     */
    public static Map<String, Map<String, List<String>>> getCarrySpecialSetting(String modelNum, String scenario, String yearNum) {
        // Builds a map of target period number to ("sourceScene|sourcePeriod" -> dimension-scope
        // JSON strings) from the special entries of the bcm_carrymap for this model, scenario and
        // year. The result is an empty map when no carry map exists. A missing source scenario
        // falls back to the given scenario, and entries with the same target and source append to
        // one list in entry order.
        Map<String, Map<String, List<String>>> map = new HashMap<>(16);
        QFilter qfModel = new QFilter("model", "=", MemberReader.findModelIdByNum(modelNum));
        QFilter qfScenario = new QFilter("scenario", "=", MemberReader.findScenaMemberByNum(modelNum, scenario).getId());
        QFilter qfYear = new QFilter("year", "=", MemberReader.findFyMemberByNum(modelNum, yearNum).getId());
        DynamicObject carryObj = QueryServiceHelper.queryOne("bcm_carrymap", "id", new QFilter[]{qfModel, qfScenario, qfYear});
        if (carryObj != null) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(carryObj.getLong("id"), "bcm_carrymap");
            if (dyn != null && !dyn.getDynamicObjectCollection("specialentry").isEmpty()) {
                DynamicObjectCollection carryObjs = dyn.getDynamicObjectCollection("specialentry");
                for (DynamicObject carry : carryObjs) {
                    String accountScope = carry.getString("accountscope");
                    // Only an entry with an empty accountscope passes its dimensionscope on. An
                    // entry with accountscope set yields "" and is skipped by the next check, as
                    // is one with an empty dimensionscope.
                    String scopes = StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
                    if (StringUtils.isNotEmpty(scopes)) {
                        String sourcePeriodNum = carry.getDynamicObject("sourceperiod").getString("number");
                        String sourceSceneNum = carry.get("sourcescenario.number") == null ? scenario : carry.getString("sourcescenario.number");
                        DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                        if (!kd.bos.orm.util.CollectionUtils.isEmpty(colls)) {
                            for (DynamicObject coll : colls) {
                                // Every period in beforeperiod is a target period number, and the
                                // same scope string is filed under each of them.
                                map.putIfAbsent(coll.getString("fbasedataid.number"), new LinkedHashMap<>(16));
                                Map<String, List<String>> tem = map.get(coll.getString("fbasedataid.number"));
                                tem.putIfAbsent(sourceSceneNum + KEY_SPLIT + sourcePeriodNum, new ArrayList<>());
                                tem.get(sourceSceneNum + KEY_SPLIT + sourcePeriodNum).add(scopes);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 数据结转
     *
     * @param ctx
     */
    @SdkDeprecated
    public static void carry(CarryContext ctx) {
        // Carries change-type balances from the previous fiscal year into ctx's year, limited to
        // ctx's accounts, orgs and period and, when given, its currency. Nothing happens when ctx
        // is not available.
        boolean isFalse = false;

        if (!ctx.isAvailable()) {
            return;
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModel().p1);
        qf.add("ismerge", "=", isFalse);
        // Only change types that are not merge members and whose datafrom is not the NULL value
        // are carried, optionally limited further to ctx's change types.
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        if (ctx.getChangetypes() != null) {
            qf.add("number", "in", ctx.getChangetypes());
        }
        final DynamicObjectCollection col = QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray());

        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(ctx.getModel().p1);

        // getLastYear turns e.g. "FY2024" into "FY2023". The source period is last year's exchange
        // period as reported by ConfigServiceHelper.
        final String lastYear = getLastYear(ctx.getYear().p2);
        String exchangePeriodForLastYear = ConfigServiceHelper.getExchangePeriodForLastYear((long) ctx.getModel().p1, ctx.getScene().p2, ctx.getPeriod().p2);
        // Accounts are processed ten at a time. Each batch has its own CarryInfo filtered by
        // scene, orgs, accounts, period and, when given, currency.
        BatchUtils.batchCollectionConsume(ctx.getAccounts(), 10, itemAccounts -> {
            CarryInfo info = getComCarryInfo(ctx.getModel().p2, ctx.getScene().p2, ctx.getOrgs());
            info.addFilter(PresetConstant.ACCOUNT_DIM, itemAccounts.toArray(new String[0]));
            info.addFilter(PresetConstant.PERIOD_DIM, ctx.getPeriod().p2);
            if (ctx.getCurrency() != null) {
                info.addFilter(PresetConstant.CURRENCY_DIM, ctx.getCurrency().p2);
            }
            info.prepareRun();
            info.setOlapSourceType(OlapSourceEnum.S3);
            col.forEach(e -> {
                String datafrom = e.getString("datafrom");
                String number = e.getString("number");

                // Without a change-type dimension, fromNumber stays null and no expression runs.
                // Otherwise the three LSP datafrom values map to YTD, CurrentPeriod and
                // EndingBalance, and any other value is itself used as the source change-type
                // number.
                String fromNumber = null;
                if (existChangeTypeDimension) {
                    if (datafrom.equals(String.valueOf(DataFromEnum.LSP_YTD.getValue()))) {

                        fromNumber = "YTD";

                    } else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_CURRENTPERIOD.getValue()))) {

                        fromNumber = "CurrentPeriod";
                    } else if (datafrom.equals(String.valueOf(DataFromEnum.LSP_ENDBALANCE.getValue()))) {
                        fromNumber = "EndingBalance";
                    } else {
                        fromNumber = datafrom;
                    }
                }
                if (StringUtils.isNotBlank(fromNumber)) {
                    PairList<String, String> srcPair = PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, fromNumber).addPair(PresetConstant.FY_DIM, lastYear);
                    // A source period pair is added only when last year's exchange period differs
                    // from ctx's period; otherwise the source keeps the period filter.
                    if (!Objects.equals(exchangePeriodForLastYear, ctx.getPeriod().p2)) {
                        srcPair.addPair(PresetConstant.PERIOD_DIM, exchangePeriodForLastYear);
                    }
                    // The target is this change type in ctx's year; one V expression is run per
                    // change type.
                    info.addOneRunExpress(PairList.newWithParam(PresetConstant.CHANGETYPE_DIM, number)
                            .addPair(PresetConstant.FY_DIM, ctx.getYear().p2),
                            srcPair);
                    info.runVExpress();
                }
            });
        });
    }

    /**
     * 获取上一财年编码
     *
     * @param year 当前财年编码
     * @return
     */
    private static String getLastYear(String year) {
        // Handles only "FY" followed by an integer: "FY2024" gives "FY2023". Null or any other
        // form returns null, and "FY" followed by a non-integer throws NumberFormatException.
        if (year != null && year.startsWith("FY")) {
            year = year.substring(2);
            return "FY" + (Integer.parseInt(year) - 1);
        }
        return null;
    }

    /**
     * 创建info通用方法
     *
     * @param cube
     * @param scenario
     * @param orgnumbers
     * @return
     */
    private static CarryInfo getComCarryInfo(String cube, String scenario, Collection<String> orgnumbers) {
        // Every CarryInfo starts from the scenario filter; a null or empty org collection adds no
        // entity filter.
        CarryInfo info = new CarryInfo(cube);
        info.addFilter(PresetConstant.SCENE_DIM, scenario);
        if (orgnumbers != null && !orgnumbers.isEmpty()) {
            info.addFilter(PresetConstant.ENTITY_DIM, orgnumbers.toArray(new String[orgnumbers.size()]));
        }
        return info;
    }

    /**
     * 获取必要科目(排除掉汇率科目)
     */
    private static String[] getAccount(long modelid) {
        // Queries the numbers of all the model's accounts whose type is not the exchange-rate
        // type; simpleCarry uses this list when no account list is given.
        QFBuilder qb = new QFBuilder();
        qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);
        qb.add("model", "=", modelid);
        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", "number", qb.toArray());
        List<String> list = new ArrayList<>();
        if (cols != null) {
            cols.forEach(c -> {
                list.add(c.getString("number"));
            });
            return list.toArray(new String[0]);
        }
        return null;
    }

    /**
     * 清除目标期间审计线索为CWP、AutoCWP的数据(货币变量成员除外)
     *
     * @param modelid
     * @param cube
     * @param scenario
     * @param tarFyNum
     * @param tarPerNum
     * @param orgnumbers
     * @param accountNums
     * @param currency
     */
    private static void doDeleteCWP(long modelid, String cube, String scenario, String tarFyNum, String tarPerNum, Set<String> orgnumbers, String[] accountNums, String currency) {
        // Looks up the CWP and AutoCWP audit-trail members. When the model defines neither,
        // nothing is cleared.
        DynamicObjectCollection audittirals = QueryServiceHelper.query("bcm_audittrialmembertree", "id, number", new QFBuilder().add("model", "=", modelid).add("number", "in", new String[]{"CWP", "AutoCWP"}).toArray(), "dseq");
        if (audittirals == null || audittirals.isEmpty()) {
            return;
        }
        String[] audittiralsNum = new String[audittirals.size()];
        int num = 0;
        for (DynamicObject audittiral : audittirals) {
            audittiralsNum[num] = audittiral.getString("number");
            num++;
        }
        // The filter covers the target scenario, year and period, plus BFLY when a change-type
        // dimension exists. It also covers the given accounts and orgs, the two audit trails when
        // that dimension exists, and the currency when given.
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), scenario);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), tarFyNum);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), tarPerNum);
        if (MemberReader.isExistChangeTypeDimension(modelid)) {
            sql.addFilter(DimTypesEnum.CHANGETYPE.getNumber(), "BFLY");
        }
        sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), accountNums);
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), orgnumbers.toArray(new String[0]));
        if (MemberReader.isExistAuditTrailDimension(modelid)) {
            sql.addFilter(DimTypesEnum.AUDITTRIAL.getNumber(), audittiralsNum);
        }
        if (currency != null) {
            sql.addFilter(DimTypesEnum.CURRENCY.getNumber(), currency);
        }
        // All dimension numbers, in dseq order, are selected and also set as the save command's
        // dimensions, so every cell tuple lists its members in that same order.
        String[] dimKeys = getDimensions(modelid).toArray(new String[0]);
        sql.addSelectField(dimKeys);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> map = new HashMap<>(16);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo sinfo = new SaveCommandInfo();
        sinfo.setMeasures(new String[]{measure});
        OlapCommandUtil.addSourceMeasure(cube, sinfo, OlapSourceEnum.S2.getType());
        sinfo.setDimensions(dimKeys);
        CellSet cellSets = new CellSet(dimKeys, new String[]{measure});
        // The result keys are "|"-joined member tuples. The map is copied only when the result set
        // has a row.
        if (rs != null && rs.next()) {
            map.putAll(rs.asMap());
        }
        // Position of the currency dimension within dimKeys; it stays 0 when the model has no
        // currency dimension.
        int currencyIndex = 0;
        for (int i = 0; i < dimKeys.length; i++) {
            if (DimTypesEnum.CURRENCY.getNumber().equals(dimKeys[i])) {
                currencyIndex = i;
                break;
            }
        }
        // Each tuple whose currency member lies outside SysMembConstant.CurrencyVariable gets a
        // null money cell. Tuples on currency-variable members are not added, so their data is not
        // written.
        for (String key : map.keySet()) {
            String[] temp = key.split("\\" + KEY_SPLIT);
            if (!SysMembConstant.CurrencyVariable.contains(temp[currencyIndex])) {
                cellSets.set(temp, measure, null);
            }
        }
        // All null cells are saved in one call through the S2 source measure.
        OlapServiceHelper.saveData(sinfo, cellSets, cube);
    }

    /**
     * 获取维度
     *
     * @param modelId
     * @return
     */
    private static List<String> getDimensions(long modelId) {
        // Dimension numbers of the model in dseq order; this order fixes the column order of the
        // tuples that doDeleteCWP reads and writes.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        List<String> list = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            list.add(dim.getString("number"));
        }
        return list;
    }

    /**
     * 从上年年度数据提出汇率数据保持
     */
    public static void getExchangeData(Long modelId, String cube, String scenarioNum, String yearNum, String periodNum,
                                       String lastScenarioNum, String lastYearNum, String lastPeriodNum, Set<Long> rateIds) {
        // Copies prior-period rate-table rows into the target scenario, year and period as
        // beginning-of-year rates. Source rows belong to the given entity ids and come from the
        // last scenario or the shared scene 0, last year and last period. For entities whose
        // target period is open, a matching target row is updated, or else a new row is created.
        // New rows are then ordered and saved, existing rows are updated, and the target's rate
        // cache is cleared.
        List<DynamicObject> addExchanges = new ArrayList<>();
        List<DynamicObject> updateExchanges = new ArrayList<>();
        IDNumberTreeNode scenarioNode = MemberReader.findScenaMemberByNum(cube, scenarioNum);
        IDNumberTreeNode lastScenarioNode = MemberReader.findScenaMemberByNum(cube, lastScenarioNum);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(cube, yearNum);
        IDNumberTreeNode lastYearNode = MemberReader.findFyMemberByNum(cube, lastYearNum);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(cube, periodNum);
        IDNumberTreeNode lastPeriodNode = MemberReader.findPeriodMemberByNum(cube, lastPeriodNum);
        Long scenarioId = scenarioNode.getId();
        Long lastScenarioId = lastScenarioNode.getId();
        Long yearId = yearNode.getId();
        Long lastYearId = lastYearNode.getId();
        Long periodId = periodNode.getId();
        Long lastPeriodId = lastPeriodNode.getId();

        QFBuilder qfb = new QFBuilder();
        qfb.add("model", "=", modelId);
        qfb.add("entity", "in", rateIds);
        // Rows in scene 0 are shared across scenarios, so they are read too; they stay in scene 0
        // in the target.
        qfb.add(new QFilter("scene", "=", lastScenarioId).or(new QFilter("scene", "=", 0L)));
        qfb.add("fy", "=", lastYearId);
        qfb.add("period", "=", lastPeriodId);
        DynamicObjectCollection exchange = QueryServiceHelper.query("bcm_exchagerate",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()) + ",id,source.number,target.number",
                qfb.toArray(), "fromid");

        // With no prior rows, nothing is written and the cache is not cleared.
        if (exchange.isEmpty()) {
            return;
        }

        // Prior rows grouped by entity id provide the eseq order that new rows copy later.
        Map<Long, List<DynamicObject>> originentity2Rates = exchange.stream().collect(Collectors.groupingBy(s -> s.getLong("entity")));
        ArrayListMultimap<Long, DynamicObject> addentity2Rates = ArrayListMultimap.create();

        // Entities whose target scene and period are not open, per ExchangeRateShareSceneHelper,
        // are skipped row by row below.
        Set<Long> openRateIds = ExchangeRateShareSceneHelper.checkRatePeriodSceneOpen(modelId, rateIds, scenarioId, yearId, periodId);
        QFBuilder qfb2 = new QFBuilder();
        qfb2.add("model", "=", modelId);
        qfb2.add(new QFilter("scene", "=", scenarioId).or(new QFilter("scene", "=", 0L)));
        qfb2.add("fy", "=", yearId);
        qfb2.add("period", "=", periodId);
        // Target rows already present for the target scene or scene 0, year and period; getDysBObj
        // matches against these.
        Map<Object, DynamicObject> targetDys = BusinessDataServiceHelper.loadFromCache("bcm_exchagerate",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()) + ",id", qfb2.toArray(), "fromid");
        for (DynamicObject dynamicObject : exchange) {
            if (!openRateIds.contains(dynamicObject.getLong("entity"))) {
                continue;
            }
            // The source row's scene is switched to the target scene only for the match, then
            // restored. The ordering step later reads the original scene from these same objects.
            long curSceneId = dynamicObject.getLong("scene") == 0 ? 0L : scenarioId;
            Object srcScene = dynamicObject.get("scene");
            dynamicObject.set("scene", curSceneId);
            DynamicObject obj = getDysBObj(targetDys.values(), dynamicObject);
            dynamicObject.set("scene", srcScene);
            if (obj == null) {
                // A new row gets a fresh global id and the target model, scene, year and period;
                // entity, currencies and precision are copied from the prior row.
                obj = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                obj.set("id", GlobalIdUtil.genGlobalLongId());
                obj.set("model", modelId);
                obj.set("scene", curSceneId);
                obj.set("fy", yearId);
                obj.set("period", periodId);
                obj.set("entity", dynamicObject.get("entity"));
                obj.set("source", dynamicObject.get("source"));
                obj.set("target", dynamicObject.get("target"));
                obj.set("mutual", false);
                // When the prior row had a fromid, a new row already added in this run for the
                // reverse currency pair is linked: this row takes that row's id as fromid, and
                // both are marked mutual. For example, if USD->EUR was added first, EUR->USD takes
                // its id.
                if (LongUtil.isvalidLong(dynamicObject.getLong("fromid"))) {
                    Long formid = getMutualDyId(addExchanges, obj);
                    if (formid != 0L) {
                        obj.set("fromid", formid);
                        obj.set("mutual", true);
                    }
                }
                obj.set("precision", dynamicObject.get("precision"));
                addentity2Rates.put(dynamicObject.getLong("entity"), obj);
                addExchanges.add(obj);
            } else {
                // The matched cached row is reloaded in full before it is updated.
                obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), "bcm_exchagerate");
                updateExchanges.add(obj);
            }

            // The prior period-end, average and user-defined rates become the target's beginyear,
            // boyaveragerate and boyuserdefinedrate. Zero values are not copied, so the target
            // keeps what it had.
            if (dynamicObject.getBigDecimal("periodend").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("beginyear", dynamicObject.get("periodend"));
            }
            if (dynamicObject.getBigDecimal("average").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyaveragerate", dynamicObject.get("average"));
            }
            if (dynamicObject.getBigDecimal("userdefine").compareTo(BigDecimal.ZERO) != 0) {
                obj.set("boyuserdefinedrate", dynamicObject.get("userdefine"));
            }
            handleUserDefineN(modelId, dynamicObject, obj);
        }

        if (addExchanges.size() > 0) {
            // For each entity, new rows follow the eseq order of the source rows' "source|target"
            // keys. They are numbered from the value getNextSeq returns for the target scene,
            // year, period and entity.
            addentity2Rates.asMap().forEach((k, v) -> {
                List<DynamicObject> originData = originentity2Rates.get(k);
                if (originData == null || CollectionUtils.isEmpty(originData)) {
                    return;
                }
                Long curSceneId = originData.get(0).getLong("scene") == 0 ? 0L : scenarioId;
                List<String> sortedRateKeys = originData.stream().sorted(Comparator.comparing(s -> s.getLong("eseq"))).map(s -> s.getString("source") + KEY_SPLIT + s.getString("target")).collect(Collectors.toList());
                int start = ExchangeRateShareSceneHelper.getNextSeq(modelId, curSceneId, yearId, periodId, k);
                setListOrder(sortedRateKeys, new ArrayList<>(v), start);
            });
            SaveServiceHelper.save(addExchanges.toArray(new DynamicObject[0]));
        }
        if (updateExchanges.size() > 0) {
            SaveServiceHelper.update(updateExchanges.toArray(new DynamicObject[0]));
        }
        // The target's rate cache is cleared after the saves, whether rows were added, updated or
        // both.
        ExchangeQueryHelper.clearRateCache(new BaseData(modelId, scenarioNode, yearNode, periodNode));
    }

    /**
     * Searches the rows added in this run for one with the same model, scene, year, period and
     * entity whose source and target currency numbers are the reverse of addObj's. The first hit
     * is marked mutual and its id returned; with no hit the result is 0L and no row changes.
     */
    public static Long getMutualDyId(List<DynamicObject> addExchanges, DynamicObject addObj) {
        Long modelId = addObj.getLong("model");
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode source = MemberReader.findCurrencyMemberById(modelNum, addObj.getLong("source"));
        IDNumberTreeNode target = MemberReader.findCurrencyMemberById(modelNum, addObj.getLong("target"));

        Optional<DynamicObject> obj = addExchanges.stream().filter(s -> {
            IDNumberTreeNode ssource = MemberReader.findCurrencyMemberById(modelNum, s.getLong("source"));
            IDNumberTreeNode starget = MemberReader.findCurrencyMemberById(modelNum, s.getLong("target"));
            return Objects.equals(s.getString("model"), addObj.getString("model"))
                    && Objects.equals(s.getString("scene"), addObj.getString("scene"))
                    && Objects.equals(s.getString("fy"), addObj.getString("fy"))
                    && Objects.equals(s.getString("period"), addObj.getString("period"))
                    && Objects.equals(s.getString("entity"), addObj.getString("entity"))
                    && Objects.equals(ssource.getNumber(), target.getNumber())
                    && Objects.equals(starget.getNumber(), source.getNumber());
        }).findFirst();
        if (obj.isPresent()) {
            obj.get().set("mutual", true);
            return obj.get().getLong("id");
        }
        return 0L;
    }

    /**
     * Sorts targetList by the position of each row's "source|target" key in orderRegulation, then
     * numbers eseq upward from start. A key found at index i maps to size - i, and the comparator
     * sorts these values descending, so earlier keys come first; an absent key maps to -1.
     * Example: three rows at indices 2, 0 and absent map to 1, 3 and -1, so they end up ordered
     * index 0, index 2, absent, with eseq start, start+1, start+2.
     */
    public static void setListOrder(List<String> orderRegulation, List<DynamicObject> targetList, int start) {
        Collections.sort(targetList, (o1, o2) -> {
            int io1 = orderRegulation.indexOf(o1.getString("source") + KEY_SPLIT + o1.getString("target"));
            int io2 = orderRegulation.indexOf(o2.getString("source") + KEY_SPLIT + o2.getString("target"));
            if (io1 != -1) io1 = targetList.size() - io1;
            if (io2 != -1) io2 = targetList.size() - io2;
            return io2 - io1;
        });
        for (DynamicObject object : targetList) {
            object.set("eseq", start++);
        }
    }

    /**
     * Returns the first target row whose model, scene, entity, source and target ids equal
     * sourceDy's flat ids, all compared as strings, or null when none matches. Year and period are
     * not compared, since the caller loads targetDys for one year and period.
     */
    public static DynamicObject getDysBObj(Collection<DynamicObject> targetDys, DynamicObject sourceDy) {
        Optional<DynamicObject> obj = targetDys.stream().filter(s ->
                Objects.equals(s.getString("model.id"), sourceDy.getString("model"))
                        && Objects.equals(String.valueOf(s.getLong("scene.id")), sourceDy.getString("scene"))
                        && Objects.equals(s.getString("entity.id"), sourceDy.getString("entity"))
                        && Objects.equals(s.getString("source.id"), sourceDy.getString("source"))
                        && Objects.equals(s.getString("target.id"), sourceDy.getString("target"))
        ).findFirst();
        if (obj.isPresent()) {
            return obj.get();
        }
        return null;
    }


    /**
     * 获取往年的结转期间和对应年度
     *
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @return 返回Pair<carryPeriodId, Pair<carryYearNum, carryScene>>
     */
    public static Pair<Long, Pair<String, String>> getCarryLast(long modelId, long scenario, long year, long period) {
        //Map<period, List<carryPeriodId, carryYearNum, carryScenarioId>>
        Map<Long, List<Object>> result = getCarryLastSetting(modelId, scenario, year, period);
        // A period without a setting defaults to [0L, "", 0L]. The result is (source period id,
        // (source year number, source scenario number)).
        List<Object> objectList = result.getOrDefault(period, Arrays.asList(0L, "", 0L));
        return Pair.of(LongUtil.toLong(objectList.get(0)),
                Pair.of(objectList.get(1).toString(), MemberReader.findScenaMemberById(modelId, LongUtil.toLong(objectList.get(2))).getNumber()));
    }

    /**
     * 获取所有结转期按期间对应值
     * Map<StartPeriod, List<lastYearPeriodId, LastYearNum, lastScenario>>
     *
     * @param modelId  模型ID
     * @param scenario 情景ID
     * @param year     年度ID
     * @param period   期间ID
     * @return Map<StartPeriod, List < lastYearPeriodId, LastYearNum, lastScenario>>
     */
    public static Map<Long, List<Object>> getCarryLastSetting(long modelId, long scenario, long year, long period) {
        // Cached per model, scenario and year only. Period plays no part in building the map,
        // which covers all effective periods at once. The result is an empty map when the year has
        // no previous year.
        return ThreadCache.get("getLastYearPeriod:" + modelId + KEY_SPLIT + scenario + KEY_SPLIT + year,
                () -> {
                    //map<期间,List<结转设置期间,结转设置年度,结转设置年景>>
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    String yearNum = MemberReader.findFyMemberById(modelNum, year).getNumber();
                    String scenarioNum = MemberReader.findScenaMemberById(modelNum, scenario).getNumber();
                    Optional<String> lastYearNumber = PeriodUtils.getLastYear(modelNum, yearNum);
                    if (!lastYearNumber.isPresent()) {
                        return Collections.emptyMap();
                    }
                    Map<Long, List<Object>> periodMap = new HashMap<>(16);
                    QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
                    qfBuilder.and("scenario", "=", scenario);
                    qfBuilder.add("year", "=", year);

                    DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
                    // The scenario's own period list, ordered by dseq, decides which periods are
                    // effective.
                    DynamicObject dot = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree", "sceneperiod");
                    List<Long> ids = new ArrayList<>();
                    DynamicObjectCollection scenePeriod = dot.getDynamicObjectCollection("sceneperiod");
                    scenePeriod.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
                    DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear",
                            new QFBuilder("id", "in", ids).toArray(), "dseq");
                    Map<String, DynamicObject> tempMap = new HashMap<>(16);
                    Set<Long> currYearEffective = new HashSet<>();
                    List<String> lastYearEffective = new LinkedList<>();
                    for (DynamicObject dyn : periods) {
                        tempMap.put(dyn.getString("number"), dyn);
                        // Effective in the current year: non-adjustment periods, plus adjustment
                        // periods whose useyear text contains this year's number.
                        if ((!dyn.getBoolean("isadjust")) || (dyn.getBoolean("isadjust") && dyn.getString("useyear").contains(yearNum))) {
                            currYearEffective.add(dyn.getLong("id"));
                        }
                        // The last-year list keeps non-adjustment periods and adjustment periods
                        // whose useyear contains last year's number, in dseq order; the default
                        // source period is picked from this list.
                        if (dyn.getBoolean("isadjust") && (!dyn.getBoolean("isadjust") || !dyn.getString("useyear").contains(lastYearNumber.get()))) {
                            continue;
                        }
                        lastYearEffective.add(dyn.getString("number"));
                    }
                    // Without a carry map, every effective period gets the default: [id of the
                    // default last-year period, last year's number, the same scenario id].
                    if (carryMap == null) {
                        // Quarterly scenarios, whose number contains "QRpt", look up the last
                        // period from Q_Q1; all others look it up from M_M01.
                        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum, scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", true);
                        DynamicObject defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
                        for (Long pId : currYearEffective) {
                            periodMap.put(pId, Arrays.asList(defaultLastPeriod.getLong("id"), lastYearNumber.get(), scenario));
                        }
                    } else {
                        DynamicObjectCollection entries = carryMap.getDynamicObjectCollection("entryentity");
                        DynamicObject defaultLastPeriod = null;
                        for (DynamicObject entry : entries) {
                            // Entries for periods that are not effective here are ignored. Each
                            // kept entry gives [lastperiod id, lastyear number, lastscenario id].
                            if (currYearEffective.contains(entry.getLong("curperiod.id"))) {
                                long lastSetting = entry.getLong("lastperiod.id");
                                long lastScenario = entry.getLong("lastscenario.id");
                                entry.getString("lastscenario.number");
                                entry.getString("lastperiod.number");
                                periodMap.put(entry.getLong("curperiod.id"), Arrays.asList(lastSetting, entry.getString("lastyear.number"), lastScenario));
                            }
                        }
                        // Effective periods that have no carry-map entry get the same default as
                        // above.
                        if (currYearEffective.size() > periodMap.size()) {
                            if (defaultLastPeriod == null) {
                                Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, yearNum, scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", true);
                                defaultLastPeriod = getDefaultLastPeriod(tempMap, lastYearEffective, modelNum, yearNum, scenarioNum, lastPeriod);
                            }
                            for (Long cuP : currYearEffective) {
                                if (!periodMap.containsKey(cuP)) {
                                    periodMap.putIfAbsent(cuP, Arrays.asList(defaultLastPeriod.getLong("id"), lastYearNumber.get(), scenario));
                                }
                            }
                        }
                    }
                    return periodMap;
                });
    }


    /**
     * Source year number from getCarryLast; "" when the period has no setting.
     */
    public static String getCarryLastYear(long modelId, long scenario, long year, long period) {
        return getCarryLast(modelId, scenario, year, period).getRight().getLeft();
    }

    /**
     * Source period id from getCarryLast; 0 when the period has no setting.
     */
    public static long getCarryLastPeriod(long modelId, long scenario, long year, long period) {
        return getCarryLast(modelId, scenario, year, period).getLeft();
    }

    /**
     * 获取给定公司给定科目(范围)的结转期间和年度
     *
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @param entityId
     * @return
     */
    @SDKMark
    public static Pair<Long, String> getEntityCarryLast(long modelId, long scenario, long year, long period, long entityId) {
        // Calls getSpecialCarryLast with account id 0 and reduces its result to (source period id,
        // source year number), dropping the source scenario.
        Pair<Long, Pair<String, String>> specialCarryLast = getSpecialCarryLast(modelId, scenario, year, period, entityId, 0L);
        return Pair.of(specialCarryLast.getLeft(),specialCarryLast.getRight().getLeft());
    }

    /**
     * Same lookup as getEntityCarryLast, but keeps the source scenario number.
     */
    public static Pair<Long, Pair<String, String>> getNewEntityCarryLast(long modelId, long scenario, long year, long period, long entityId) {
        return getSpecialCarryLast(modelId, scenario, year, period, entityId, 0L);
    }

    /**
     * Batch form that looks only at entity-only special entries; entities without a match are left
     * out of the result.
     */
    public static Map<Long,Pair<String, String>> getBatchEntityCarryLast(long modelId, long scenario, long year, long period, Set<Long> entityIds){
        return getSpecialCarryLast(modelId,scenario,year,period,entityIds);
    }



    /**
     * Lookup by account only, with entity id 0.
     */
    public static Pair<Long, Pair<String, String>> getAccountCarryLast(long modelId, long scenario, long year, long period, long accountId) {
        return getSpecialCarryLast(modelId, scenario, year, period, 0L, accountId);
    }

    /**
     * Starts from getCarryLast's result. For any special entry that targets this period and whose
     * scope covers the entity and account, it swaps in that entry's source period and scenario;
     * the source year stays getCarryLast's. Results are cached per all six arguments.
     */
    public static Pair<Long, Pair<String, String>> getSpecialCarryLast(long modelId, long scenario, long year, long period, long entityId, long accountId) {
        return ThreadCache.get("getSpecialCarryLast:" + modelId + KEY_SPLIT + scenario + KEY_SPLIT + year + KEY_SPLIT + period
                + KEY_SPLIT + entityId + KEY_SPLIT + accountId, () -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("scenario", "=", scenario);
            qfBuilder.add("year", "=", year);
            DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
            Pair<Long, Pair<String, String>> res = getCarryLast(modelId, scenario, year, period);
            if (carryMap != null && !carryMap.getDynamicObjectCollection("specialentry").isEmpty()) {
                // Groups scope strings by source period number, each paired with its source
                // scenario. Only entries that list this period in beforeperiod count, and entries
                // with accountscope set are skipped as in getCarrySpecialSetting.
                Map<String, List<Pair<String, String>>> mapped = new LinkedHashMap<>(16);
                DynamicObjectCollection carryObjs = carryMap.getDynamicObjectCollection("specialentry");
                for (DynamicObject carry : carryObjs) {
                    String accountScope = carry.getString("accountscope");
                    String scopes = StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
                    if (StringUtils.isNotEmpty(scopes)) {
                        String srcPeriod = carry.getDynamicObject("sourceperiod").getString("number");
                        String srcScene = carry.getDynamicObject("sourcescenario") == null ? MemberReader.findScenaMemberById(modelId, scenario).getNumber()
                                : carry.getDynamicObject("sourcescenario").getString("number");
                        DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                        if (!CollectionUtils.isEmpty(colls)) {
                            for (DynamicObject coll : colls) {
                                if (coll.getLong("fbasedataid.id") == period) {
                                    mapped.putIfAbsent(srcPeriod, new ArrayList<>());
                                    mapped.get(srcPeriod).add(Pair.of(srcScene, scopes));
                                }
                            }
                        }
                    }
                }
                String modelNum = MemberReader.findModelNumberById(modelId);
                String entityNumber = MemberReader.findEntityMemberById(modelId, entityId).getNumber();
                String accountNumber = MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId).getNumber();
                for (Map.Entry<String, List<Pair<String, String>>> entry : mapped.entrySet()) {
                    // These keys contain no separator, so the split returns the period number
                    // itself.
                    String key = entry.getKey().split("\\" + KEY_SPLIT)[0];
                    List<Pair<String, String>> val = entry.getValue();
                    for (Pair<String, String> v : val) {
                        String srcScene = v.getLeft();
                        Map<String, List<Map<String, String>>> tempMapList = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(v.getRight(), Map.class);
                        Set<String> entities = new HashSet<>(16);
                        //科目范围
                        Set<String> accounts = new HashSet<>(16);
                        for (Map.Entry<String, List<Map<String, String>>> temEntry : tempMapList.entrySet()) {
                            String dim = temEntry.getKey();
                            List<Map<String, String>> scopes = temEntry.getValue();
                            Map<String, Integer> idScopeMap = new HashMap<>(16);
                            if (CollectionUtils.isNotEmpty(scopes)) {
                                scopes.forEach(map -> {
                                    idScopeMap.put(map.get("id"), Integer.valueOf(map.get(SCOPE)));
                                });
                            }
                            if (dim.equals(SysDimensionEnum.Account.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    String accountNum = MemberReader.findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id)).getNumber();
                                    MembRangeItem membRangeItem = new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum, RangeEnum.getRangeByVal(scope), false, modelId);
                                    membRangeItem.matchItems(c -> {
                                        accounts.add(c.number);
                                    });
                                });

                            } else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
                                idScopeMap.forEach((id, scope) -> {
                                    String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id)).getNumber();
                                    MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), entityNum, RangeEnum.getRangeByVal(scope), false, modelId);
                                    membRangeItem.matchItems(c -> {
                                        entities.add(c.number);
                                    });
                                });
                            }
                        }
                        // With both scopes set, both the entity and the account must be in range.
                        // With only an entity scope the entity decides, and with only an account
                        // scope the account decides; an entry with neither changes nothing. Each
                        // match overwrites res, so the last matching entry wins.
                        if (!accounts.isEmpty() && !entities.isEmpty()) {
                            if (entities.contains(entityNumber) && accounts.contains(accountNumber)) {
                                res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(),
                                        Pair.of(res.getRight().getLeft(), srcScene));
                            }
                        } else if (accounts.isEmpty() && !entities.isEmpty()) {
                            if (entities.contains(entityNumber)) {
                                res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(),
                                        Pair.of(res.getRight().getLeft(), srcScene));
                            }
                        } else if (!accounts.isEmpty()) {
                            if (accounts.contains(accountNumber)) {
                                res = Pair.of(MemberReader.findPeriodMemberByNum(modelNum, key).getId(),
                                        Pair.of(res.getRight().getLeft(), srcScene));
                            }
                        }
                    }
                }
            }
            return res;
        });
    }
    /**
     * Same as the six-argument form with rePeriod false, so entities outside every entry are
     * absent from the result.
     */
    public static Map<Long, Pair<String, String>> getSpecialCarryLast(long modelId, long scenario, long year,
                                                                      long period, Set<Long> entityIds) {
        return getSpecialCarryLast(modelId, scenario, year, period, entityIds, false);
    }
    /**
     * @param modelId
     * @param scenario
     * @param year
     * @param period
     * @param entityIds
     * @param rePeriod  对于没有配置过，是否需要获取默认的结转
     * @return
     */
    public static Map<Long, Pair<String, String>> getSpecialCarryLast(long modelId, long scenario, long year,
                                                                      long period, Set<Long> entityIds, boolean rePeriod) {
        //先按历史那套方式算好然后判定需要放哪些公司进去
        Map<Long, Pair<String, String>> entityPeriodMap = new HashMap<>(16);
        // Reads this period's special entries from the carry map. For each entry that has an
        // entity scope but no account scope, every given entity id inside that scope is mapped to
        // (source period number, source scene number). Later entries overwrite earlier ones,
        // entries with an account scope are ignored, and nothing is cached.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("scenario", "=", scenario);
        qfBuilder.add("year", "=", year);
        DynamicObject carryMap = BusinessDataServiceHelper.loadSingleFromCache("bcm_carrymap", qfBuilder.toArray());
        if (carryMap != null && !carryMap.getDynamicObjectCollection("specialentry").isEmpty()) {
            Map<String, List<String>> mapped = new LinkedHashMap<>(16);
            DynamicObjectCollection carryObjs = carryMap.getDynamicObjectCollection("specialentry");
            for (DynamicObject carry : carryObjs) {
                String accountScope = carry.getString("accountscope");
                String scopes = StringUtils.isEmpty(accountScope) ? carry.getString("dimensionscope") : "";
                if (StringUtils.isNotEmpty(scopes)) {
                    String srcPeriodNum = carry.getDynamicObject("sourceperiod").getString("number");
                    String srcSceneNum = carry.getDynamicObject("sourcescenario") == null ? MemberReader.findScenaMemberById(modelId, scenario).getNumber()
                            : carry.getDynamicObject("sourcescenario").getString("number");
                    DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod");
                    if (!CollectionUtils.isEmpty(colls)) {
                        for (DynamicObject coll : colls) {
                            if (coll.getLong("fbasedataid.id") == period) {
                                // The key is "sourcePeriod|sourceScene", the reverse order of the
                                // keys built by getCarrySpecialSetting.
                                mapped.putIfAbsent(srcPeriodNum + KEY_SPLIT + srcSceneNum, new ArrayList<>());
                                mapped.get(srcPeriodNum + KEY_SPLIT + srcSceneNum).add(scopes);
                            }
                        }
                    }
                }
            }
            MemberReader.findModelNumberById(modelId);
            for (Map.Entry<String, List<String>> entry : mapped.entrySet()) {
                String srcPeriod = entry.getKey().split("\\" + KEY_SPLIT)[0];
                String srcScene = entry.getKey().split("\\" + KEY_SPLIT)[1];
                List<String> val = entry.getValue();
                for (String v : val) {
                    Map<String, List<Map<String, String>>> tempMapList = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(v, Map.class);
                    Set<String> entities = new HashSet<>(16);  //需要明细出来
                    //科目范围
                    Set<String> accounts = new HashSet<>(16);
                    for (Map.Entry<String, List<Map<String, String>>> temEntry : tempMapList.entrySet()) {
                        String dim = temEntry.getKey();
                        List<Map<String, String>> scopes = temEntry.getValue();
                        Map<String, Integer> idScopeMap = new HashMap<>(16);
                        if (CollectionUtils.isNotEmpty(scopes)) {
                            scopes.forEach(map -> {
                                idScopeMap.put(map.get("id"), Integer.valueOf(map.get(SCOPE)));
                            });
                        }
                        if (dim.equals(SysDimensionEnum.Account.getSign())) {
                            idScopeMap.forEach((id, scope) -> {
                                String accountNum = MemberReader.findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id)).getNumber();
                                MembRangeItem membRangeItem = new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum, RangeEnum.getRangeByVal(scope), false, modelId);
                                membRangeItem.matchItems(c -> {
                                    accounts.add(c.number);
                                });
                            });

                        } else if (dim.equals(SysDimensionEnum.Entity.getSign())) {
                            idScopeMap.forEach((id, scope) -> {
                                String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", Long.valueOf(id)).getNumber();
                                MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", Long.valueOf(id), entityNum, RangeEnum.getRangeByVal(scope), false, modelId);
                                membRangeItem.matchItems(c -> {
                                    entities.add(c.number);
                                });
                            });
                        }
                    }
                    if (accounts.isEmpty() && !entities.isEmpty()) {
                        for (Long entityId : entityIds) {
                            String entityNumber = MemberReader.findEntityMemberById(modelId, entityId).getNumber();
                            // With rePeriod set, an entity outside the scope gets getCarryLast's
                            // default period number and the current scenario number.
                            if (entities.contains(entityNumber)) {
                                entityPeriodMap.put(entityId, Pair.of(srcPeriod, srcScene));
                            } else {
                                //不在当前配置范围内
                                if (rePeriod) {
                                    //给默认的转入期与转入年景 也就是当前
                                    entityPeriodMap.put(entityId, Pair.of(MemberReader.findPeriodMemberById(modelId,
                                            getCarryLastPeriod(modelId, scenario, year, period)).getNumber(),
                                            MemberReader.findScenaMemberById(modelId, scenario).getNumber()));
                                }
                            }
                        }
                    }
                }
            }
        }
        return entityPeriodMap;
    }

    /**
     * Picks the default source period from last year's effective periods. It takes PeriodUtils'
     * last period for Q_Q1 or M_M01, asking first with the flag true and, if that yields nothing,
     * with false. If that period is not in the list, the list's last period is used; an empty list
     * gives null.
     */
    private static DynamicObject getDefaultLastPeriod(Map<String, DynamicObject> tempMap, List<String> lastYearEffective, String modelNum, String yearNum, String scenarioNum, Optional<String> lastPeriod) {
        String lastP;
        DynamicObject defaultLastPeriod = null;
        if (!lastPeriod.isPresent()) {
            Optional<String> optional = PeriodUtils.getLastPeriod(modelNum, yearNum, scenarioNum.contains("QRpt") ? "Q_Q1" : "M_M01", false);
            lastP = optional.orElse(null);
        } else {
            lastP = lastPeriod.get();
        }
        for (String lastPeriodNum : lastYearEffective) {
            if (lastPeriodNum.equals(lastP)) {
                defaultLastPeriod = tempMap.get(lastPeriodNum);
                break;
            }
        }
        if (null == defaultLastPeriod && !lastYearEffective.isEmpty()) {
            defaultLastPeriod = tempMap.get(lastYearEffective.get(lastYearEffective.size() - 1));
        }
        return defaultLastPeriod;
    }

    /**
     * Carries the previous period's data into this period for the given org ids and saves one
     * bcm_carryentity record per id with status "1". An empty orgIds does nothing.
     */
    public static void carryYear(long modelId, long scenario, long year, long period, Set<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        Set<String> orgNums = new HashSet<>();
        List<IDNumberTreeNode> nodes = new ArrayList<>(10);
        List<IDNumberTreeNode> children = new ArrayList<>(10);
        // Unknown ids are left out of the carry but still get a record below; non-leaf members add
        // their children as "parent_child".
        for (Long id : orgIds) {
            IDNumberTreeNode member = MemberReader.findEntityMemberById(modelId, id);
            if (member != IDNumberTreeNode.NotFoundTreeNode) {
                nodes.add(member);
                if (!member.isLeaf()) {
                    children.addAll(member.getChildren());
                }
            }
        }

        nodes.forEach(re -> orgNums.add(re.getNumber()));
        children.forEach(re -> orgNums.add(re.getParent().getNumber() + "_" + re.getNumber()));

        if (orgNums.size() == 0) {
            return;
        }

        // The source comes from getCarryLastSetting for this period. A null entry, which includes
        // a year that has no previous year, raises the first-fiscal-year error.
        List<Object> carryLast = getCarryLastSetting(modelId, scenario, year, period).get(period);
        if (carryLast != null && !CollectionUtils.isEmpty(orgNums)) {
            String cube = MemberReader.findModelNumberById(modelId);
            String scenarioNum = MemberReader.findScenaMemberById(modelId, scenario).getNumber();
            String lastScenarioNum = MemberReader.findScenaMemberById(modelId, LongUtil.toLong(carryLast.get(2))).getNumber();
            String lastYear = carryLast.get(1).toString();
            String thisYear = MemberReader.findFyMemberById(modelId, year).getNumber();
            String lastPeriod = MemberReader.findPeriodMemberById(modelId, LongUtil.toLong(carryLast.get(0))).getNumber();
            String thisPeriod = MemberReader.findPeriodMemberById(modelId, period).getNumber();
            // Runs the full carry with all accounts and no currency filter; a non-empty result
            // means a special pass ran.
            StringBuilder bu =
                    simpleCarry(modelId, cube, lastScenarioNum, lastYear, lastPeriod, scenarioNum, thisYear, thisPeriod, orgNums, null, null);
            // The record array is sized by orgIds, not by the members that resolved.
            DynamicObject[] carryObjs = new DynamicObject[orgIds.size()];
            int index = 0;

            Map<String, Map<String, List<String>>> carrySpecialSetting =
                    getCarrySpecialSetting(cube, scenarioNum, thisYear);
            Map<String, List<String>> specials = carrySpecialSetting.get(thisPeriod);
            for (Long orgId : orgIds) {
                carryObjs[index] = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
                DynamicObject carryObj = carryObjs[index];
                // Each record stores the target and source scene and period, the org, the current
                // user and the time.
                carryObj.set("model", modelId);
                carryObj.set("scene", scenario);
                carryObj.set("lastscene", LongUtil.toLong(carryLast.get(2)));
                carryObj.set("year", year);
                carryObj.set("period", period);
                carryObj.set("lastperiod", LongUtil.toLong(carryLast.get(0)));
                carryObj.set("org", orgId);
                carryObj.set("carrystatus", "1");
                carryObj.set("modifier", RequestContext.get().getCurrUserId());
                carryObj.set("modifydate", TimeServiceHelper.now());
                // For this org: source key "scene|period" mapped to the account scopes of the
                // special settings that cover it.
                Map<String, List<kd.fi.bcm.common.Pair<Long, String>>> sourcePeriod = new HashMap<>(16);
                DynamicObjectCollection colls = carryObj.getDynamicObjectCollection("entryentity");
                if (bu.length() > 0 && specials != null) {
                    // a key is the source "scene|period"; the regular source is skipped, as in simpleCarry
                    specials.forEach((key, val) -> {
                        if(key.equals(scenarioNum + KEY_SPLIT + lastPeriod)){
                            return;
                        }
                        for (String v : val) {
                            Map<String, List<Map<String, String>>> tempMapList =
                                    (Map<String, List<Map<String, String>>>) SerializationUtils
                                            .fromJsonString(v, Map.class);
                            // Entity scopes are matched here by member id, not by number as in
                            // simpleCarry; an entry with no entity scope applies to every org.
                            Set<String> entities = new HashSet<>(16);
                            if (tempMapList.get(SysDimensionEnum.Entity.getSign()) != null) {
                                tempMapList.get(SysDimensionEnum.Entity.getSign()).forEach(map -> {
                                    Long id = Long.valueOf(map.get("id"));
                                    String scope = map.get(SCOPE);
                                    String entityNum = MemberReader.findMemberById(modelId, "bcm_entitymembertree", id).getNumber();
                                    MembRangeItem membRangeItem =
                                            new MembRangeItem("bcm_entitymembertree", id, entityNum,
                                                    RangeEnum.getRangeByVal(Integer.parseInt(scope)),
                                                    false, modelId);
                                    membRangeItem.matchItems(c -> entities.add(c.id.toString()));
                                });
                            }
                            // For an org in scope, the source key is recorded along with each
                            // account scope as an (account id, scope code) pair.
                            if (entities.isEmpty() || entities.contains(orgId.toString())) {
                                sourcePeriod.putIfAbsent(key, new ArrayList<>(10));
                                if (tempMapList.get(SysDimensionEnum.Account.getSign()) != null) {
                                    tempMapList.get(SysDimensionEnum.Account.getSign()).forEach(map ->
                                            sourcePeriod.get(key).add(new kd.fi.bcm.common.Pair<>(Long.valueOf(map.get("id"))
                                                    , map.get(SCOPE))));
                                }
                            }
                        }
                    });
                    if(sourcePeriod.size()>0){
                        sourcePeriod.forEach((per,pairs) -> {
                            // The period id comes from the part of "scene|period" after the
                            // separator. A key with no account scope yields one entry row holding
                            // only the source period.
                            Long periodId = MemberReader.findPeriodMemberByNum(cube, per.substring(per.indexOf(KEY_SPLIT) + 1)).getId();
                            if (pairs.isEmpty()) {
                                DynamicObject temp =
                                        new DynamicObject(colls.getDynamicObjectType());
                                temp.set("sourceperiod", periodId);
                                colls.add(temp);
                            } else {
                                for (kd.fi.bcm.common.Pair<Long, String> pair : pairs) {
                                    DynamicObject temp =
                                            new DynamicObject(colls.getDynamicObjectType());
                                    temp.set("account", pair.p1);
                                    temp.set("scope", pair.p2);
                                    temp.set("sourceperiod", periodId);
                                    colls.add(temp);
                                }
                            }
                        });
                    }
                }
                index++;
            }
            // All records are saved in one call.
            SaveServiceHelper.save(carryObjs);
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "BeginYearCarryPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
        }
    }


}
