/*
 * Manages which internal company members are valid in a given period. openICVersion prepares the
 * dimension: it tags leaf members internal or external by their parent, tags ICNone, and gives the
 * aggregate members tag-based slow-evolving expressions. The query methods load forbidden records
 * from bcm_icmembertree and turn the requested year and period into a yyyyMMdd-style integer. They
 * then report which members are disabled, or which copy of a number is valid, and cache each
 * answer in the common cache. The sync methods turn each member's forbidden records into a TreeMap
 * from yyyyMM00 month to tag, with otherTag marking disabled stretches, and hand it to
 * SlowEvolvingServiceHelper. The query and sync entry points check the model's CM060 switch before
 * using forbidden records.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 内部单位版本
 */
public class ICVersionServiceHelper {

    /**
     * Timing logger: each stage of openICVersion is wrapped in startWatch and errorEnd, so the
     * elapsed time of that stage is written with its message.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, ICVersionServiceHelper.class);
    // 内部单位（bcm_icmembertree）查询字段
    private static final String SELECT_FIELD = "id,number,parent.number,model.id,forbiddenrecords.forbiddeneffdate,forbiddenrecords.forbiddenexpdate,forbiddentype";

    /**
     * 开启版本
     */
    public static synchronized void openICVersion(long modelId) {
        // Both this method and batchSynchroMemberSlowEvolving are static synchronized, so they run
        // one at a time on the class lock. batchSynchroMemberSlowEvolving calls in here while
        // already holding that lock, which works because Java monitors are reentrant. Any
        // exception from any step is logged with its stack trace and rethrown as a KDBizException
        // carrying only the message.
        try {
            logger.startWatch();

            //0. 获取模型
            String modelNum = MemberReader.findModelNumberById(modelId);

            //1. 重置分段并创建标签
            SlowEvolvingServiceHelper.resetICPiecewise(modelNum);
            // Creates the four tags the rest of the class relies on: internal, external and ICNone
            // are assigned to members below, and otherTag is the value the slow-evolving maps
            // built later use for disabled stretches.
            SlowEvolvingServiceHelper.createTags(modelNum, PresetConstant.INTERNALCOMPANY_DIM, new String[]{"internal", "external", "ICNone", "otherTag"});
            logger.errorEnd("ic version create dimension tags end.");
            logger.startWatch();

            // 2. 所有成员
            Collection<IDNumberTreeNode> allNodes = MemberReader.getAllNodeByDimNum(PresetConstant.INTERNALCOMPANY_DIM, modelNum);

            List<String> internalNumbers = new ArrayList<>(16);
            List<String> externalNumbers = new ArrayList<>(16);
            // allNumbers holds every member, parents included, so the untag call below clears the
            // TAG_IC_TOTAL tags from the whole dimension before any are reassigned. This lets the
            // method run again as a reset.
            List<String> allNumbers = allNodes.stream().map(m -> m.getNumber()).collect(Collectors.toList());
            // Only leaf members other than ICNone are sorted into the lists. A leaf is internal
            // when its direct parent is ICEntity and external when its parent is ICOEntity; a leaf
            // under any other parent gets neither tag.
            allNodes.stream().filter(a -> a.isLeaf() && !a.getNumber().equals("ICNone")).forEach(a -> {
                if ("ICEntity".equals(a.getParent().getNumber()))
                    internalNumbers.add(a.getNumber());
                else if ("ICOEntity".equals(a.getParent().getNumber()))
                    externalNumbers.add(a.getNumber());
            });
            logger.errorEnd("ic version load dimension cache end.");
            logger.startWatch();

            // 3. 标签成员
            SlowEvolvingServiceHelper.untagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, PresetConstant.TAG_IC_TOTAL, allNumbers);
            // ICNone receives its own tag even though it was left out of both lists above.
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICNone", Lists.newArrayList("ICNone"));
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "internal", internalNumbers);
            SlowEvolvingServiceHelper.tagMembers(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "external", externalNumbers);
            logger.errorEnd("ic version tag members end.");

            logger.startWatch();
            // 4. 配置标签成员缓慢变化
            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICOEntity", "external");
            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICEntity", "internal");
            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "ICTotal", String.join(",", PresetConstant.TAG_IC_TOTAL));
            SlowEvolvingServiceHelper.setAggTagSlowEvolvingExpression(modelNum, PresetConstant.INTERNALCOMPANY_DIM, "InternalCompany", String.join(",", PresetConstant.TAG_INTERNAL_COMPANY));
            logger.errorEnd("ic version set expression end.");
        } catch (Exception ex) {
            logger.error("ic version open fail." + ThrowableHelper.toString(ex));
            throw new KDBizException(ex.getMessage());
        }
    }

    // 存在禁用记录的成员编码
    public static Set<String> getVersionRecord(long modelId) {
        // The set is computed once per model and then served from the common cache under a key
        // built from the model number and this method's name, so later calls skip the query while
        // that entry exists.
        String modelNum = MemberReader.findModelNumberById(modelId);
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_icmembertree") + "#" + "getVersionRecord";
        return (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            //0. 过滤
            QFilter filter = new QFilter("model", "=", modelId);
            // Keeps only members that have at least one forbidden-record row; a member with
            // several rows still appears once because the numbers are collected into a set.
            filter.and("forbiddenrecords.id", "!=", Integer.valueOf(0));
            return (Set<String>) QueryServiceHelper.query("bcm_icmembertree", "number", filter.toArray()).stream().map(r -> r.getString("number")).collect(Collectors.toSet());
        });
    }

    /**
     * Packs a date into a yyyyMMdd integer so dates compare as plain numbers. For example, year
     * 2023, month 3, day 15 gives 2023*10000 + 3*100 + 15 = 20230315. Calendar months are
     * zero-based, hence the + 1. A null date gives 0, which callers treat as no expiry or as lying
     * before every period value.
     */
    private static int convertDate(Date date) {
        if (date == null)
            return 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
    }

    /**
     * 日期转换为月份（yyyyMM00）
     */
    private static int convertToMonth(Date date) {
        // Same packing with the day left at 00, so a month's value sorts before any day inside it.
        // For example, year 2023, month 3 gives 20230300.
        if (date == null)
            return 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100;
    }

    /**
     * True when the day after endDate falls in the next month; 20230228 gives true and 20230227
     * false. endDate must be a valid eight-digit yyyyMMdd value or LocalDate.parse throws; its
     * only caller reaches here with a non-zero end date.
     */
    private static boolean isLastDayOfMonth(int endDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate localDate = LocalDate.parse(String.valueOf(endDate), formatter);
        LocalDate firstDayOfNextMonth = localDate.with(TemporalAdjusters.firstDayOfNextMonth());
        return localDate.plusDays(1).equals(firstDayOfNextMonth);
    }

    /**
     * Returns the month, as yyyyMM00, of the day after endDate. Adding 1 to the integer can
     * produce a day past the month end, which a default, lenient SimpleDateFormat rolls over. For
     * example, 20230630 becomes 20230631, read as the first of July, giving 20230700, while
     * 20230615 gives 20230600. A parse failure is logged and yields 0.
     */
    private static int getRealDate(int endDate) {
        try {
            return convertToMonth(new SimpleDateFormat("yyyyMMdd").parse(String.valueOf(endDate + 1)));
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
            return 0;
        }
    }

    /**
     * @param endDate 结束日期，截取年月即代表结束月份
     * @return 结束月份（yyyyMM00）
     */
    private static int convertDateToMonth(int endDate) {
        // Cuts the yyyyMMdd value to its first six digits and appends 00, so 20230615 gives
        // 20230600. Input shorter than six digits, such as 0, throws, which is why callers check
        // for a non-zero end date first.
        return Integer.parseInt(String.valueOf(endDate).substring(0, 6) + "00");
    }

    /**
     * Builds the period's comparison value: the fiscal year times 10000 plus the period's last-day
     * value, compared later against yyyyMMdd values from convertDate. Without a period node only
     * year * 10000 is returned, which lies below every date of that year. An adjustment period is
     * first replaced by the period named in its relatednumber property.
     */
    private static int convertPeriodDay(long modelId, long yearId, long periodId) {
        int year = MemberReader.findFyMemberById(modelId, yearId).getYear();

        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        if (periodNode == null || periodNode == IDNumberTreeNode.NotFoundTreeNode)
            return year * 10000;//没有期间

        if ((boolean) periodNode.getProperty("isadjust")) {
            String relatedNum = (String) periodNode.getProperty("relatednumber");
            periodNode = MemberReader.findPeriodMemberByNum(MemberReader.findModelNumberById(modelId), relatedNum);
        }
        return year * 10000 + periodNode.getPeriodLastDay();
    }

    /**
     * 获取期间无效的成员
     */
    public static Set<Long> getInvalidIdByParent(VersionParam param) {
        // Returns the IDs of members whose forbidden records cover the requested period, limited
        // to the parent's side. A missing model, year or period, or the CM060 switch being off,
        // returns an empty set without touching the cache. The long key is hashed with MD5 before
        // it is used as the cache key.
        Set<Long> result = new HashSet<>(16);
        // 没传指定日期
        if (param == null || param.getModelId() == 0L || param.getYearId() == 0L || param.getPeriodId() == 0L)
            return result;
        if (!ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060"))
            return new HashSet<>(16);

        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        String longKey = Joiner.on("#").join("getInvalidIC", modelNum, "bcm_icmembertree", param.getYearId(), param.getPeriodId(), param.getParentId());
        String cacheKey = StringUtils.stringToMD5(longKey);
        return (Set<Long>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            //0. 查询版本表
            QFilter filter = new QFilter("model", "=", param.getModelId());
            filter.and("forbiddenrecords", "is not null", null);
            // Only members with forbidden-record rows are loaded; an empty load returns the
            // still-empty result set.
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0)
                return result;

            //1. 看看父节点
            String parentNum = MemberReader.findMemberById(param.getModelId(), "bcm_icmembertree", param.getParentId()).getNumber();
            // Despite its name, yearMonth holds the day-precision value from convertPeriodDay.
            int yearMonth = convertPeriodDay(param.getModelId(), param.getYearId(), param.getPeriodId());
            for (DynamicObject record : records) {
                // A parent of InternalCompany or ICTotal, or no parent ID, collects disabled
                // members from both sides. ICEntity collects only internal ones and ICOEntity only
                // external ones; any other parent adds nothing.
                if ("InternalCompany".equals(parentNum) || "ICTotal".equals(parentNum) || param.getParentId() == 0L) {//两个顶级
                    result.addAll(getInvalidIdByParent(record, true, yearMonth));
                    result.addAll(getInvalidIdByParent(record, false, yearMonth));
                } else {//所有父级有可能是内部单位
                    if ("ICEntity".equals(parentNum) || "ICOEntity".equals(parentNum))
                        result.addAll(getInvalidIdByParent(record, "ICEntity".equals(parentNum), yearMonth));
                }
            }

            return result;
        });
    }

    /**
     * 获取期间无效的成员
     */
    public static Set<String> getInvalidNumberByParent(VersionParam param, String parentNumber) {
        // Same computation as the ID variant, but it returns member numbers and takes the parent
        // by number. The key is used unhashed, and there is no branch for an absent parent: a
        // parent number other than the four listed leaves the result empty.
        Set<String> result = new HashSet<>(16);
        // 没传指定日期
        if (param == null || param.getModelId() == 0L || param.getYearId() == 0L || param.getPeriodId() == 0L)
            return result;
        if (!ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060"))
            return new HashSet<>(16);

        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        String longKey = Joiner.on("#").join("getInvalidICNumber", modelNum, "bcm_icmembertree", param.getYearId(), param.getPeriodId(), parentNumber);
        return (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(longKey, () -> {
            //0. 查询版本表
            QFilter filter = new QFilter("model", "=", param.getModelId());
            filter.and("forbiddenrecords", "is not null", null);
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0)
                return result;

            //1. 看看父节点
            int yearMonth = convertPeriodDay(param.getModelId(), param.getYearId(), param.getPeriodId());
            for (DynamicObject record : records) {
                if ("InternalCompany".equals(parentNumber) || "ICTotal".equals(parentNumber)) {//两个顶级
                    result.addAll(getInvalidNumberByParent(record, true, yearMonth));
                    result.addAll(getInvalidNumberByParent(record, false, yearMonth));
                } else {//所有父级有可能是内部单位
                    if ("ICEntity".equals(parentNumber) || "ICOEntity".equals(parentNumber))
                        result.addAll(getInvalidNumberByParent(record, "ICEntity".equals(parentNumber), yearMonth));
                }
            }

            return result;
        });
    }

    /**
     * Returns the record's ID when it sits on the requested side and one of that side's forbidden
     * rows covers periodScope. Since && binds tighter than ||, the guard reads (inner and parent
     * not ICEntity) or (outer and parent not ICOEntity); a side mismatch returns an empty set.
     */
    private static Set<Long> getInvalidIdByParent(DynamicObject record, boolean isInner, int periodScope) {
        Set<Long> result = new HashSet<>(16);

        // 父节点过滤
        String parentNum = record.getString("parent.number");
        if (isInner && !"ICEntity".equals(parentNum) || !isInner && !"ICOEntity".equals(parentNum))
            return result;

        // 内部/外部上下级
        record.getDynamicObjectCollection("forbiddenrecords").stream().filter(r -> r.getString("forbiddentype").equals(isInner ? "0" : "1")).forEach(d -> {
            int effDate = convertDate(d.getDate("forbiddeneffdate"));
            int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
            if (periodScope >= effDate && (expDate == 0 || periodScope <= expDate)) {
                result.add(record.getLong("id"));
            }
        });

        return result;
    }

    /**
     * Number-returning twin of the method above, with the same side guard and the same inclusive
     * coverage test.
     */
    private static Set<String> getInvalidNumberByParent(DynamicObject record, boolean isInner, int periodScope) {
        Set<String> result = new HashSet<>(16);

        // 父节点过滤
        String parentNum = record.getString("parent.number");
        if (isInner && !"ICEntity".equals(parentNum) || !isInner && !"ICOEntity".equals(parentNum))
            return result;

        // 内部/外部上下级
        record.getDynamicObjectCollection("forbiddenrecords").stream().filter(r -> r.getString("forbiddentype").equals(isInner ? "0" : "1")).forEach(d -> {
            int effDate = convertDate(d.getDate("forbiddeneffdate"));
            int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
            if (periodScope >= effDate && (expDate == 0 || periodScope <= expDate)) {
                result.add(record.getString("number"));
            }
        });

        return result;
    }

    /**
     * 当期传入的期间，根据number 返回 匹配到的内部单位，可能出现多个匹配的情况，取第一个有效的
     */
    public static IDNumberTreeNode getValidIC(VersionParam param, String number) {
        // 没传指定日期
        if (param == null || param.getModelId() == 0L || param.getYearId() == 0L || param.getPeriodId() == 0L)
            return IDNumberTreeNode.NotFoundTreeNode;

        // When the CM060 switch is off, forbidden records are ignored and the plain member lookup
        // by number is returned without caching.
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        // 不启用版本
        if (!ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060"))
            return MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number);

        // 1. 代码表 有没有
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_icmembertree") + "#" + param.getYearId() + "#" + param.getPeriodId() + "#getValidIC#" + number;
        // The answer, including NotFoundTreeNode, is cached per model, year, period and number.
        return (IDNumberTreeNode) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            // A number with no forbidden records cannot be disabled, so it resolves through the
            // ordinary member lookup.
            Set<String> versionNumbers = getVersionRecord(param.getModelId());
            if (!versionNumbers.contains(number)) {
                return MemberReader.findMemberByNumber(modelNum, PresetConstant.INTERNALCOMPANY_DIM, number);
            }

            //0. 查询版本表
            QFilter filter = new QFilter("model", "=", param.getModelId());
            // The same number can exist on several rows, for example one under ICEntity and one
            // under ICOEntity. They are checked in load order, and the first one not disabled in
            // the period wins.
            filter.and(new QFilter("number", "=", number));
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0)
                return IDNumberTreeNode.NotFoundTreeNode;

            //1. 看看父节点
            int yearMonth = convertPeriodDay(param.getModelId(), param.getYearId(), param.getPeriodId());
            for (DynamicObject record : records) {
                String parentNum = record.getString("parent.number");
                AtomicBoolean isValid = new AtomicBoolean(true);
                // A row under ICEntity is tested against its type 0 forbidden rows and any other
                // row against type 1; a single covering row marks the record invalid.
                // AtomicBoolean is used because a lambda cannot assign to a local variable.
                record.getDynamicObjectCollection("forbiddenrecords").stream().filter(r -> r.getString("forbiddentype").equals("ICEntity".equals(parentNum) ? "0" : "1")).forEach(d -> {
                    int effDate = convertDate(d.getDate("forbiddeneffdate"));
                    int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
                    if (yearMonth >= effDate && (expDate == 0 || yearMonth <= expDate)) {
                        isValid.set(false);
                    }
                });
                // The node is re-read from the member cache by ID; when every row is disabled, the
                // loop falls through to NotFoundTreeNode.
                if (isValid.get())
                    return MemberReader.findMemberById(param.getModelId(), "bcm_icmembertree", record.getLong("id"));
            }
            return IDNumberTreeNode.NotFoundTreeNode;
        });
    }

    /**
     * 获取期间无效的内部单位（上下级都无效）
     */
    public static Set<String> getInvalidNumbers(VersionParam param) {
        // 没传指定日期
        if (param == null || param.getModelId() == 0L || param.getYearId() == 0L || param.getPeriodId() == 0L)
            return new HashSet<>(16);
        if (!ConfigServiceHelper.getBoolParam(param.getModelId(), "CM060"))
            return new HashSet<>(16);

        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        String cacheKey = GlobalCacheServiceHelper.packAboutDimCacheKey(modelNum, "bcm_icmembertree") + "#" + param.getYearId() + "#" + param.getPeriodId() + "#getInvalidNumbers";
        // The result is cached per model, year and period.
        return (Set<String>) GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            //0. 查询版本表
            QFilter filter = new QFilter("model", "=", param.getModelId());
            filter.and("forbiddenrecords", "is not null", null);
            DynamicObject[] records = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
            if (records == null || records.length == 0)
                return new HashSet<>(16);

            //1. 看看父节点
            int yearMonth = convertPeriodDay(param.getModelId(), param.getYearId(), param.getPeriodId());
            // Numbers disabled through a row under ICEntity go to innerRecord, and those disabled
            // through any other row go to outerRecord.
            Set<String> innerRecord = new HashSet<>(16);
            Set<String> outerRecord = new HashSet<>(16);
            for (DynamicObject record : records) {
                String parentNum = record.getString("parent.number");
                record.getDynamicObjectCollection("forbiddenrecords").stream().filter(r -> r.getString("forbiddentype").equals("ICEntity".equals(parentNum) ? "0" : "1")).forEach(d -> {
                    int effDate = convertDate(d.getDate("forbiddeneffdate"));
                    int expDate = d.getDate("forbiddenexpdate") == null ? 0 : convertDate(d.getDate("forbiddenexpdate"));
                    if (yearMonth >= effDate && (expDate == 0 || yearMonth <= expDate)) {
                        if ("ICEntity".equals(parentNum))
                            innerRecord.add(record.getString("number"));
                        else
                            outerRecord.add(record.getString("number"));
                    }
                });
            }

            // 保留两个都有的
            innerRecord.retainAll(outerRecord);
            // After retainAll, only numbers disabled on both sides remain. A number that exists
            // only under ICEntity, or is disabled on one side only, is never reported.
            return innerRecord;
        });
    }

    /**
     * 仅内部单位成员需要该方法
     * 根据bcm_icmembertree 数据中创建缓慢变化
     * @param member 必须是bcm_icmembertree 项目，否则解析不了
     */
    public static synchronized void updateMemberSlowEvolving(long modelId, String number, DynamicObject member) {
        // 不是开启了版本就不要执行
        if (!isICVersion(modelId, "InternalCompany"))
            return;

        // A member passed in is used as is; otherwise the number's non-shared row is loaded, and a
        // missing row yields an empty map.
        TreeMap<Integer, String> periodScope = member != null ? getSlowEvolvingPeriod(member) : getSlowEvolvingPeriod(modelId, number);
        // A non-empty month-to-tag map is stored as the member's slow-evolving setting. An empty
        // one, meaning no forbidden records, removes every slow-evolving entry for the number.
        if (periodScope.size() > 0) {
            SlowEvolvingServiceHelper.setMemberSlowEvolving(MemberReader.findModelNumberById(modelId), PresetConstant.INTERNALCOMPANY_DIM, number, periodScope, "otherTag");
        } else {
            SlowEvolvingServiceHelper.deleteAllSlowEvolving(MemberReader.findModelNumberById(modelId), PresetConstant.INTERNALCOMPANY_DIM, number);
        }
    }

    /**
     * 仅内部单位成员需要该方法
     * 根据bcm_icmembertree 数据中创建缓慢变化
     */
    public static synchronized void batchSynchroMemberSlowEvolving(long modelId) {
        // 不是开启了版本就不要执行
        if (!isICVersion(modelId, "InternalCompany"))
            return;

        // Resets tags and expressions first, so the per-member settings below are applied to a
        // freshly reset dimension.
        ICVersionServiceHelper.openICVersion(modelId); //重置缓慢变化

        // 对在版本表的成员都给设置上
        logger.startWatch();
        // Only numbers with forbidden records get a timeline, and this set may come from the
        // cache.
        Set<String> numbers = getVersionRecord(modelId);
        // All those members are loaded in one query and turned into maps before a single batch
        // write.
        Map<String, TreeMap<Integer, String>> memberPeriodScopeMap = batchGetSlowEvolvingPeriod(modelId, numbers);
        SlowEvolvingServiceHelper.batchSetMemberSlowEvolving(MemberReader.findModelNumberById(modelId), PresetConstant.INTERNALCOMPANY_DIM, memberPeriodScopeMap, "internal");
        logger.errorEnd("ic version batch synchro member slow evolving end.");
    }

    /**
     * Loads one row for the number, excluding shared storage; a null result flows into
     * getSlowEvolvingPeriod, which returns an empty map for it.
     */
    private static TreeMap<Integer, String> getSlowEvolvingPeriod(long modelId, String number) {
        //0. 版本表
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        filter.and(new QFilter("number", "=", number));
        DynamicObject member = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", SELECT_FIELD, filter.toArray());
        return getSlowEvolvingPeriod(member);
    }

    /**
     * Builds number-to-map entries for every non-shared row whose number is in the set. If two
     * rows share a number, the later one in load order overwrites the earlier entry.
     */
    private static Map<String, TreeMap<Integer, String>> batchGetSlowEvolvingPeriod(long modelId, Set<String> numbers) {
        Map<String, TreeMap<Integer, String>> memberPeriodScopeMap = new HashMap<>(numbers.size());

        //0. 版本表
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        filter.and(new QFilter("number", "in", numbers));

        DynamicObject[] members = BusinessDataServiceHelper.load("bcm_icmembertree", SELECT_FIELD, filter.toArray());
        if (members != null) {
            for (DynamicObject member : members) {
                String number = member.getString("number");
                TreeMap<Integer, String> periodScope = getSlowEvolvingPeriod(member);
                memberPeriodScopeMap.put(number, periodScope);
            }
        }
        return memberPeriodScopeMap;
    }

    /**
     * Builds the month-to-tag timeline for a member that is not a multi-version member. Each
     * forbidden row becomes a record with its start cut to the month and its end kept as a
     * yyyyMMdd day or 0; type 0 maps to internal and any other type to external. The caller
     * guarantees at least one row, so records.get(0) exists.
     */
    private static TreeMap<Integer, String> getSlowEvolvingPeriodSingle(Long modelId, DynamicObjectCollection docs) {
        TreeMap<Integer, String> periodScope = new TreeMap<>();
        List<ForbiddenRecord> records = new ArrayList<>(16);
        docs.forEach(d -> records.add(new ForbiddenRecord(convertToMonth(d.getDate("forbiddeneffdate")), convertDate(d.getDate("forbiddenexpdate")), d.getString("forbiddentype").equals("0") ? "internal" : "external")));
        records.sort(Comparator.comparing(ForbiddenRecord::getBeginDate));

        // 从模型开始日期到第一条禁用记录
        ForbiddenRecord first = records.get(0);
        Date modelBeginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        periodScope.put(convertToMonth(modelBeginDate), first.getType());
        periodScope.put(first.getBeginDate(), "otherTag");
        if (first.getEndDate() > 0)
            periodScope.put(getRealDate(first.getEndDate()), first.getType());

        // Later records add the same pair of switches. TreeMap.put replaces an existing key, so
        // when two switches land in the same month, the one written last wins.
        for (int i = 1; i < records.size(); i++) {
            periodScope.put(records.get(i).getBeginDate(), "otherTag");
            if (records.get(i).getEndDate() > 0) {
                periodScope.put(getRealDate(records.get(i).getEndDate()), records.get(i).getType());
            }
        }
        return removeRepeat(periodScope);
    }

    /**
     * Builds the month-to-tag timeline from a member's forbidden rows. No member or no rows gives
     * an empty map, and a member that is not a multi-version member takes the path above. Here
     * type 0 maps to external and any other type to internal.
     */
    private static TreeMap<Integer, String> getSlowEvolvingPeriod(DynamicObject member) {
        TreeMap<Integer, String> periodScope = new TreeMap<>();
        List<ForbiddenRecord> records = new ArrayList<>(16);

        if (member == null || member.getDynamicObjectCollection("forbiddenrecords").size() == 0)
            return periodScope;

        DynamicObjectCollection docs = member.getDynamicObjectCollection("forbiddenrecords");
        if (!isVersionMember(member.getLong("model.id"), member.getString("number")))  // 非多版本
            return getSlowEvolvingPeriodSingle(member.getLong("model.id"), docs);

        docs.forEach(d -> records.add(new ForbiddenRecord(convertToMonth(d.getDate("forbiddeneffdate")), convertDate(d.getDate("forbiddenexpdate")), d.getString("forbiddentype").equals("0") ? "external" : "internal")));
        records.sort(Comparator.comparing(ForbiddenRecord::getBeginDate));

        // With records sorted by start month, the first record's start opens the timeline with its
        // tag.
        ForbiddenRecord lastRecord = records.get(0);
        periodScope.put(lastRecord.getBeginDate(), lastRecord.getType());
        // repeatCheck remembers the start month and tag of each record that became lastRecord. A
        // later record with the same start and tag is skipped and never becomes lastRecord.
        Map<Integer, String> repeatCheck = new HashMap<>(16);
        for (int i = 1; i < records.size(); i++) {
            repeatCheck.put(lastRecord.getBeginDate(), lastRecord.type);

            ForbiddenRecord current = records.get(i);
            if (repeatCheck.containsKey(current.getBeginDate()) && Objects.equals(repeatCheck.get(current.getBeginDate()), current.getType())) {
                continue;
            }
            // Overlap case: the previous record has an end, and the current one starts in or
            // before that end's month, so the current start becomes otherTag. For the final
            // record, the switch to the current tag at the month after the previous end is always
            // written. Otherwise it is written only when the following record starts after
            // getNextMonth of the end (for a month's last day) or after the end's own month.
            if (lastRecord.getEndDate() != 0 && current.getBeginDate() <= convertDateToMonth(lastRecord.getEndDate())) {// 下一段开始日期和上个结束时间有交叉
                periodScope.put(current.getBeginDate(), "otherTag");
                if (i == records.size() - 1) {
                    periodScope.put(getRealDate(lastRecord.getEndDate()), current.getType());
                } else {
                    int endDate = lastRecord.getEndDate();
                    int beginDate = records.get(i + 1).getBeginDate();

                    if (isLastDayOfMonth(endDate) && getNextMonth(endDate) < beginDate || (!isLastDayOfMonth(endDate) && convertDateToMonth(endDate) < beginDate)) {// 确保下下次开始日期大于本次结束时间
                        periodScope.put(getRealDate(lastRecord.getEndDate()), current.getType());
                    }
                }
            } else if (lastRecord.getEndDate() == 0) {// 结束时间是无穷
                periodScope.put(current.getBeginDate(), "otherTag");
                if (current.getEndDate() > 0) {
                    periodScope.put(getRealDate(current.getEndDate()), lastRecord.getType());
                }
            } else {
                // No overlap: the previous record ended before the current start month, so the
                // current start takes the current record's tag.
                periodScope.put(current.getBeginDate(), current.getType());
            }
            lastRecord = current;
        }

        return removeRepeat(periodScope);
    }

    /**
     * Walks the keys in ascending order and keeps an entry only when its tag differs from the last
     * kept one, so runs of the same tag collapse to their first month. For example, 20200100
     * internal, 20230300 internal, 20230700 otherTag becomes 20200100 internal, 20230700 otherTag.
     */
    private static TreeMap<Integer, String> removeRepeat(TreeMap<Integer, String> periodScope) {
        TreeMap<Integer, String> newScope = new TreeMap<>();
        periodScope.forEach((k, v) -> {
            if (newScope.lastEntry() == null || !newScope.lastEntry().getValue().equals(v)) {
                newScope.put(k, v);
            }
        });

        return newScope;
    }

    /**
     * 结束日期次日所在月份的下一个月（yyyyMM00）
     */
    private static int getNextMonth(int dateScope) {
        // Adds 1 to the yyyyMMdd value, parses it with the lenient default SimpleDateFormat, moves
        // one month on with DateUtils.getNextMonth and returns that month as yyyyMM00. A parse
        // failure is logged and yields 0.
        try {
            return convertToMonth(DateUtils.getNextMonth(new SimpleDateFormat("yyyyMMdd").parse(String.valueOf(dateScope + 1)), 1));
        } catch (ParseException e) {
            logger.error(ThrowableHelper.toString(e));
            return 0;
        }
    }

    /**
     * One forbidden row reduced to comparable integers: beginDate as yyyyMM00, endDate as yyyyMMdd
     * or 0 when the row has no expiry, and the tag the row maps to.
     */
    static class ForbiddenRecord {
        private int beginDate;
        private int endDate;
        private String type;

        public ForbiddenRecord(int beginDate, int endDate, String type) {
            this.beginDate = beginDate;
            this.endDate = endDate;
            this.type = type;
        }

        public int getBeginDate() {
            return beginDate;
        }

        public int getEndDate() {
            return endDate;
        }

        public String getType() {
            return type;
        }

        public void setBeginDate(int beginDate) {
            this.beginDate = beginDate;
        }

        public void setEndDate(int endDate) {
            this.endDate = endDate;
        }

        @Override
        public String toString() {
            return "[" + beginDate + "]" + "[" + endDate + "]" + "[" + type + "]";
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder().append(beginDate).append(beginDate).append(type).toHashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof ForbiddenRecord))
                return false;
            ForbiddenRecord p = (ForbiddenRecord) o;
            // Two records are equal only when start, end and tag all match.
            return new EqualsBuilder().append(beginDate, p.beginDate).append(endDate, p.endDate).append(type, p.type).isEquals();
        }
    }

    /**
     * Maps a parent number to the tag openICVersion assigns to its children; any other parent, or
     * null, gives null.
     */
    public static String getMemberTags(String parentNum) {
        if ("ICEntity".equals(parentNum))// 内部的
            return "internal";
        else if ("ICOEntity".equals(parentNum))
            return "external";
        else if ("InternalCompany".equals(parentNum))
            return "ICNone";
        return null;
    }

    /**
     * 判断模型是否启用内部单位版本
     */
    public static boolean isICVersion(long modelId, String dimNum) {
        // Versioning applies only to the InternalCompany dimension, and only when the model's
        // CM060 switch is on.
        return "InternalCompany".equals(dimNum) && ConfigServiceHelper.getBoolParam(modelId, "CM060");
    }

    public static boolean isICVersion(String modelNum, String dimNum) {
        // Resolves the model number to its ID and defers to the ID overload.
        return isICVersion(MemberReader.findModelIdByNum(modelNum), dimNum);
    }

    // 判断这个成员存在版本字段
    public static boolean isVersionMember(long modelId, String number) {
        // Checks for a row with this number in the model whose storagetype is 3.
        // getSlowEvolvingPeriod uses the answer to choose between its two timeline builders.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("number", "=", number);
        filter.and("storagetype", "=", "3");
        return QueryServiceHelper.exists("bcm_icmembertree", filter.toArray());
    }
}
