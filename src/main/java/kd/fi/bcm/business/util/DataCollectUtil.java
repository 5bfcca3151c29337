/*
 * Static helpers for data collection runs. They save collect records, build each template's
 * page-dimension selection from its view settings, per-org overrides and fixed default members,
 * and record a run's status per model, scenario, year, period, org and template. They also split
 * period ranges and read formula lists filtered by flags from FormulaConfig, some cached per
 * thread. Others turn a collect plan's JSON filter fields into id and name lists and work out
 * which dimension members the current permissions block or allow.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.IHook;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PageDimSelectTypeEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.exception.EvalException;

import org.apache.commons.collections.CollectionUtils;

public class DataCollectUtil {

    /**
     * Splits records by id, where id 0 means not yet stored, and saves new and existing ones as
     * two separate batches; an empty list saves nothing.
     */
    public static void saveDataCollects(List<DynamicObject> list) {
        if (!list.isEmpty()) {
            List<DynamicObject> updateList = new ArrayList<>(10);
            List<DynamicObject> newList = new ArrayList<>(10);
            for (DynamicObject save : list) {
                if (save.getLong("id") == 0) {
                    newList.add(save);
                } else {
                    updateList.add(save);
                }
            }
            if (newList.size() > 0) {
                SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray());
            }
            if (updateList.size() > 0) {
                SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
            }
        }
    }

    /**
     * Maps dimension number to member number from the template model: view-point dimensions that
     * have a member, then page dimensions. A missing template gives an empty map. Page entries are
     * written after view entries, so they win when both name the same dimension.
     */
    public static Map<String, String> getTemplateVewPage(long templateId) {
        TemplateModel model = TemplateServiceHelper.getTemplateModelById(templateId);
        Map<String, String> map = new HashMap<>(16);
        if (model != null) {
            List<ViewPointDimensionEntry> viewDimension = model.getViewPointDimensionEntries();
            if (!viewDimension.isEmpty()) {
                for (ViewPointDimensionEntry dimEntry : viewDimension) {
                    if (null != dimEntry.getMember()) {
                        String memNum = dimEntry.getMember().getNumber();
                        map.put(dimEntry.getDimension().getNumber(), memNum);
                    }
                }
            }
            List<PageDimensionEntry> pageDimension = model.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimnum = dimEntry.getDimension().getNumber();
                    // A null value marks a page dimension still to be filled; collectPageSelect
                    // replaces nulls with fixed defaults only when the template has no stored page
                    // settings.
                    map.put(dimnum, null);//初始化
                    // Only the change-type page dimension takes a preset value here, its first
                    // listed member; an empty member list leaves it null.
                    if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimnum)) {
                        if (dimEntry.getMembers().size() > 0) {
                            String memNum = dimEntry.getMembers().get(0).getNumber();
                            map.put(dimnum, memNum);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns, for each id in allExcuteTempIds, the template's dimension-to-member map. It starts
     * from getTemplateVewPage, then applies the page settings stored for this org. When a template
     * has no such settings, null page dimensions get fixed default member numbers instead.
     */
    public static Map<Long, Map<String, String>> collectPageSelect(String modelNum, String orgNum, List<Long> allExcuteTempIds) {

        Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);

        Map<String, String> dimShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // Inverts short number to number into number to short number; Collectors.toMap throws
        // IllegalStateException if two short numbers share one dimension number.
        Map<String, String> dimNum2shortNum = dimShortNumber2NumberMap.entrySet().stream().collect(Collectors.toMap(e -> e.getValue(), e -> e.getKey()));
        long orgId = MemberReader.findEntityMemberByNum(modelNum, orgNum).getId();

        // 当前组织下，相关模版的本地选择值
        DynamicObjectCollection pageDimSetting = DefaultPageDimSettingUtil.getPageDimSetting(allExcuteTempIds, Sets.newHashSet(orgId),
                null, PageDimSelectTypeEnum.PAGEDIM.index);

        Map<Long, List<DynamicObject>> tempPageSelectMap = new HashMap<>(16);

        if (CollectionUtils.isNotEmpty(pageDimSetting)) {

            // If any setting row carries an org, only rows with an org are kept for every
            // template; rows without an org are used only when none has one. Example: rows for
            // template 5 with org 0 and org 12 keep only the org 12 row.
            boolean isExitOrgSetting = pageDimSetting.stream().anyMatch(e -> e.getLong("org.id") != 0L);

            pageDimSetting.forEach(dy -> {
                long templateId = dy.getLong("template.id");

                // Equivalent to: keep the row when no org-specific rows exist, or when this row
                // has an org.
                if (!isExitOrgSetting || (isExitOrgSetting && dy.getLong("org.id") != 0)) {
                    if (tempPageSelectMap.get(templateId) == null) {
                        tempPageSelectMap.put(templateId, new ArrayList<>(16));
                    }

                    tempPageSelectMap.get(templateId).add(dy);
                }
            });
        }

        for (long templateId : allExcuteTempIds) {

            // 视图默认选择值
            Map<String, String> map = getTemplateVewPage(templateId);

            //模板本地（选择）视图设置
            Map<String, String> orgTemMap = new HashMap<>(map);

            // Stored settings and fixed defaults are exclusive: a template with any kept setting
            // row gets no fixed defaults, so dimensions those rows skip can stay null.
            if (CollectionUtils.isNotEmpty(tempPageSelectMap.get(templateId))) {

                for (DynamicObject dy : tempPageSelectMap.get(templateId)) {
                    if (dy.getString("member") != null) {
                        String dimnum = dy.getString("dimension.number");
                        // getDefautMem resolves the stored id; for the process dimension it
                        // returns EIRpt whatever id is stored, and for currency or audit trail an
                        // id of 0 maps to DC or EntityInput.
                        String memnum = getDefautMem(modelNum, dimnum, dy.getLong("member")).getNumber();
                        orgTemMap.put(dimnum, memnum);
                    }
                }
            } else {
                // Values are replaced through put on keys that already exist, so the map is not
                // structurally changed while its entry set is being iterated.
                Set<Map.Entry<String, String>> set = orgTemMap.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    if (entry.getValue() == null) {
                        if (DimTypesEnum.PROCESS.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EIRpt"); // 默认特殊处理
                        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "EntityInput");// 默认特殊处理
                        } else if (DimTypesEnum.MULTIGAAP.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "PRCGAAP");// 默认特殊处理
                        } else if (DimTypesEnum.DATASORT.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "Actual");// 默认特殊处理
                        } else if (DimTypesEnum.CURRENCY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "DC");// 默认特殊处理
                        } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(entry.getKey())) {
                            orgTemMap.put(entry.getKey(), "ICNone");// 默认特殊处理
                        } else if (DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()).equalsIgnoreCase("bcm_userdefinedmembertree")) {
                            orgTemMap.put(entry.getKey(), dimNum2shortNum.get(entry.getKey()) + "None");// 默认特殊处理
                        }
                    }
                }
            }
            comMemMaps.put(templateId, orgTemMap);
        }

        return comMemMaps;
    }

    /**
     * Picks a member node: currency with id 0 gives DC, process always gives EIRpt, audit trail
     * with id 0 gives EntityInput. Every other case, including nonzero currency or audit ids,
     * looks the id up in the dimension's member entity.
     */
    public static IDNumberTreeNode getDefautMem(String modelnumber, String dimnum, long memId) {

        if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum) && memId == 0) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "DC");
        } else if (DimTypesEnum.PROCESS.getNumber().equals(dimnum)) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EIRpt");
        } else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimnum) && memId == 0) {
            return MemberReader.findMemberByNumber(modelnumber, dimnum, "EntityInput");
        } else {
            return MemberReader.findMemberById(modelnumber, DimEntityNumEnum.getEntieyNumByNumber(dimnum), memId);
        }
    }

    public static String getErrorMsg(Exception res) {
        String msg;
        // && binds tighter than ||, so a message mentioning KDBizException is enough on its own,
        // and the instanceof checks apply even when the message is null. Those cases return the
        // raw message; all others get ThrowableHelper's cause-based text.
        if (res.getMessage() != null && res.getMessage().contains("KDBizException") || res instanceof KDBizException ||
                res instanceof EvalException || res instanceof NotificationException) {
            msg = res.getMessage();
        } else {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(res, 10);
        }
        return msg;
    }

    /**
     * Upserts the bcm_datacollect row keyed by model, scenario, year, period, org and template: it
     * updates status, modifier, modify time and group when a row exists, else creates one with the
     * key fields filled.
     */
    public static void setCaculateStatus(char status, long modelId, long scenarioId, long fyId, long periodId, long orgId, long templateId, long group) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("scenario", "=", scenarioId);
        qfBuilder.add("fy", "=", fyId);
        qfBuilder.add("period", "=", periodId);
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("template.id", "=", templateId);
        // Only the listed fields are loaded, which covers every field the update branch sets.
        DynamicObject collect = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "collectstatus,modifydate,modifier,starttime,group",
                qfBuilder.toArray());
        if (collect != null) {
            collect.set("collectstatus", status);
            collect.set("modifydate", TimeServiceHelper.now());
            collect.set("modifier", RequestContext.get().getUserId());
            collect.set("group", group);
            // The start time is stamped only when the status becomes executing; other statuses
            // leave any stored start time as it was.
            if (status == DataCollectRecordEnum.EXCUTING.index) {
                collect.set("starttime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{collect});
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
            dynamicObject.set("org", orgId);
            dynamicObject.set("template", templateId);
            dynamicObject.set("scenario", scenarioId);
            dynamicObject.set("fy", fyId);
            dynamicObject.set("period", periodId);
            dynamicObject.set("model", modelId);
            dynamicObject.set("modifydate", TimeServiceHelper.now());
            dynamicObject.set("modifier", RequestContext.get().getUserId());
            dynamicObject.set("collectstatus", status);
            dynamicObject.set("group", group);
            if (status == DataCollectRecordEnum.EXCUTING.index) {
                dynamicObject.set("starttime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Routes a period string by its comma-separated parts. Exactly two parts go to consumer as a
     * list, e.g. "P1,P2" gives [P1, P2]. No comma, or fewer than two parts, passes the untouched
     * string to consumer2. More than two parts only run the hook. A null callback makes its case
     * do nothing.
     */
    public static void dealScopePeriodByCommonDim(String orignPeriod, IHook supplier, Consumer<List<String>> consumer, Consumer<String> consumer2) {
        if (orignPeriod.contains(",")) {
            String[] periods = orignPeriod.split(",");
            // String.split drops trailing empty strings, so "P1," yields one part and reaches
            // consumer2 with the comma still in it, while ",P1" yields two parts and reaches
            // consumer as ["", "P1"].
            if (periods.length < 2) {
                if (consumer2 != null) {
                    consumer2.accept(orignPeriod);
                }
            } else if (periods.length != 2) {
                if (supplier != null) {
                    supplier.doHook();
                }
            } else {
                List<String> periodList = Arrays.asList(periods);
                if (consumer != null) {
                    consumer.accept(periodList);
                }
            }

        } else {
            if (consumer2 != null) {
                consumer2.accept(orignPeriod);
            }
        }
    }

    /**
     * 支持浮动参数的公式
     */
    public static List<Formula> getCanParamFloatFormulas() {
        // Loads a Formula for each config entry whose isSupportFloat flag parses as true.
        // Boolean.parseBoolean accepts only "true" in any case, so a missing flag counts as false.
        // Unlike the number list below, the result is not cached.
        List<Formula> formulas = new ArrayList<>(10);
        FormulaConfig.getInstance().getFormulaList().stream()
                .filter(f -> Boolean.parseBoolean(f.get("isSupportFloat")))
                .map(f -> f.get("number"))
                .forEach(f -> formulas.add(ResourcesLoaderUtil.getFormulaByNumber(f)));

        return formulas;
    }

    /**
     * 支持浮动参数的公式编码（小写），按线程缓存
     */
    public static List<String> getCanParamFloatFormulaNums() {

        // Cached per thread under the key isSupportFloat, so config changes are not seen within a
        // thread after the first call; numbers are lowercased, so callers must compare in lower
        // case.
        return ThreadCache.get("isSupportFloat", () -> FormulaConfig.getInstance().getFormulaList().stream()
                .filter(f -> Boolean.parseBoolean(f.get("isSupportFloat")))
                .map(f -> f.get("number").toLowerCase())
                .collect(Collectors.toList()));
    }

    /**
     * Union of formulas flagged for batch or for float parameters, as lowercase numbers; rebuilt
     * on every call.
     */
    public static Set<String> getCanBatchFormulaNums() {

        return FormulaConfig.getInstance().getFormulaList().stream()
                .filter(formula -> Boolean.parseBoolean(formula.get("isSupportedBatch")) || Boolean.parseBoolean(formula.get("isSupportFloat")))
                .map(formula -> formula.get("number").toLowerCase())
                .collect(Collectors.toSet());

    }

    /**
     * Lowercase numbers of formulas whose catalog is exactly fi-gl.
     */
    public static Set<String> getGLFormulaNums() {

        return FormulaConfig.getInstance().getFormulaList().stream()
                .filter(f -> "fi-gl".equals(f.get("catalog")))
                .map(formula -> formula.get("number").toLowerCase())
                .collect(Collectors.toSet());
    }

    /**
     * Cached per thread under isFilterMember, with the same lowercase convention as the float
     * list.
     */
    public static Set<String> getNeedFilterMemberFormulaNums() {
        return ThreadCache.get("isFilterMember", () -> FormulaConfig.getInstance().getFormulaList().stream()
                        .filter(formula -> Boolean.parseBoolean(formula.get("isFilterMember")))
                        .map(formula -> formula.get("number").toLowerCase())
                        .collect(Collectors.toSet()));
    }

    public static List<String> getFormualParamNumsByFormula(String formula) {
        // Looks the formula up in the parameter map as given, with no lowercasing, so the key must
        // match the map's own spelling.
        return FormulaConfig.getInstance().getFormulaParamMap().get(formula);
    }

    /**
     * Reads a collect plan's filters. Org, template and catalog fields hold JSON id arrays, and
     * execstatus holds a JSON list. The method turns them into parallel name or number lists and
     * id lists under fixed keys. templateNums holds template names and templateNumbers holds
     * template numbers.
     */
    public static Map<String, List> datacollectscreenById(Long planId) {

        DynamicObject plan = QueryServiceHelper.queryOne("bcm_datacollectplan", "mulentity, multemplate, mulcatalog, execstatus, model",
                new QFilter[]{new QFilter("id", "=", planId)});

        List<String> numberList = new ArrayList<>(10);
        List<Long> orgIdList = new ArrayList<>(10);

        List<String> templateClassNameList = new ArrayList<>(10);
        List<Long> templateClassIdList = new ArrayList<>(10);

        List<String> templateList = new ArrayList<>(10);
        List<String> tempNumberList = new ArrayList<>(10);
        List<Long> templateIdList = new ArrayList<>(10);

        List<Integer> execStatus = new ArrayList<>(5);

        if (StringUtils.isNotEmpty(plan.getString("mulentity"))) {
            List entity = JSON.parseObject(plan.getString("mulentity"), List.class);
            if (entity.size() > 0) {
                DynamicObjectCollection entitys = QueryServiceHelper.query("bcm_entitymembertree",
                        "id, number", new QFilter[]{new QFilter("id", "in", entity)});
                // collectPropertys fills both lists in the same row order, so index i of orgNums
                // and orgIds refers to one org.
                collectPropertys(numberList, orgIdList, entitys, "number");
            }
        }
        if (StringUtils.isNotEmpty(plan.getString("multemplate"))) {
            List template = JSON.parseObject(plan.getString("multemplate"), List.class);
            if (template.size() > 0) {
                DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                        "id, number,name", new QFilter[]{new QFilter("id", "in", template)});

                // Replaces the empty starting list with the queried numbers, in the same order as
                // templateIds.
                tempNumberList = templates.stream().map(t -> t.getString("number")).collect(Collectors.toList());
                collectPropertys(templateList, templateIdList, templates, "name");
            }
        }
        if (StringUtils.isNotEmpty(plan.getString("mulcatalog"))) {
            List catalog = JSON.parseObject(plan.getString("mulcatalog"), List.class);
            if (catalog.size() > 0) {
                long modelId = plan.getLong("model");
                QFilter qFilter = new QFilter("id", "in", catalog);
                // Selected catalogs are expanded to themselves plus descendants by long number:
                // catalog A.B matches A.B and A.B.C but not A.BC, because the like pattern needs
                // the dot.
                DynamicObjectCollection templateCatelog = QueryServiceHelper.query("bcm_templatecatalog",
                        "id, longnumber", qFilter.toArray());
                QFBuilder qf = new QFBuilder("model", "=", modelId);
                QFBuilder qfBuilder = new QFBuilder("1", "=", 1);
                boolean isfirst = true;
                for (DynamicObject catelog : templateCatelog) {
                    if (isfirst) {
                        qfBuilder.and(
                                new QFilter("longnumber", "like", catelog.getString("longnumber") + ".%")
                                        .or("longnumber", "=", catelog.getString("longnumber"))
                        );
                        isfirst = false;
                    } else {
                        qfBuilder.or(
                                new QFilter("longnumber", "like", catelog.getString("longnumber") + ".%")
                                        .or("longnumber", "=", catelog.getString("longnumber"))
                        );
                    }

                }
                qf.and(qfBuilder);
                DynamicObjectCollection catalogDys = QueryServiceHelper.query("bcm_templatecatalog",
                        "id,name", qf.toArray());
                collectPropertys(templateClassNameList, templateClassIdList, catalogDys, "name");

            }
        }
        if (StringUtils.isNotEmpty(plan.getString("execstatus"))) {
            // The plan's status list replaces the empty default as parsed from JSON.
            execStatus = JSON.parseObject(plan.getString("execstatus"), List.class);
        }

        Map<String, List> result = new HashMap<>(7);
        result.put("orgNums", numberList);
        result.put("orgIds", orgIdList);
        result.put("catalogNames", templateClassNameList);
        result.put("catalogIds", templateClassIdList);
        result.put("templateNums", templateList);
        result.put("templateIds", templateIdList);
        result.put("templateNumbers", tempNumberList);
        result.put("status", execStatus);

        // check is true only when the plan sets no org, catalog, template or status filter.
        // Template numbers are not tested, since they fill together with templateIds.
        boolean check = orgIdList.size() == 0 && templateClassIdList.size() == 0 && templateIdList.size() == 0 && execStatus.size() == 0;

        // Wrapped in a one-element list so it fits the map's List value type.
        result.put("check", Collections.singletonList(check));

        return result;
    }

    /**
     * Appends one entry to each list per row, keeping names and ids aligned by index.
     */
    private static void collectPropertys(List<String> numberList, List<Long> idList, DynamicObjectCollection dys, String property) {
        for (DynamicObject value : dys) {
            numberList.add(value.getString(property));
            idList.add(value.getLong("id"));
        }
    }


    /**
     * 模型范围内只读 或者 未分配权限的成员
     */
    public static Set<String> getNotPermNumsCache(Long modelId, String dimNum) {
        // The cache key uses the model id but not dimNum, so within one thread later calls for the
        // same model get the set computed for whichever dimension was asked first.
        return ThreadCache.get(modelId + "notPermEntityNums", () -> getNotPermNums(modelId, dimNum));
    }


    public static Set<String> getNotPermNums(Long modelId, String dimNum) {

        // Resolves the dimension id and its member entity name, which the permission service needs
        // to build the member filter.
        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter noPermFilter = PermissionServiceImpl.getInstance(modelId).getNoPermFilter(entityDimId, entityNum, "id"); // 过滤只读及未分配权限的成员
        qFilter.and(noPermFilter);
        // Only members of this model that pass the no-permission filter are queried, and their
        // numbers are returned as a set.
        DynamicObjectCollection dys = QueryServiceHelper.query(entityNum, "number", qFilter.toArray());

        return dys.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
    }

    public static Set<String> getNotPermNumsByNums(Long modelId, String dimNum, Collection<String> numbers) {

        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);

        // Unlike getNotPermNums, this checks only the given numbers against the permission service
        // instead of querying every member of the model.
        return PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(entityDimId, entityNum, numbers);
    }

    /**
     * 只读权限&&分配权限
     */
    public static Set<String> getReadOrWritePermMembersByNums(Long modelId, String dimNum, Set<String> numbers) {

        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // Finds which of the given numbers are read-only or unassigned; the rest are returned.
        Set<String> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(entityDimId, entityNum, numbers);
        if (noPermMembers.isEmpty()) {
            // With nothing to remove, the caller's own set comes back unchanged.
            return numbers;
        }
        try {
            // Removal happens in place, so a mutable argument set is changed for the caller; for
            // an unmodifiable set the exception branch builds and returns a new filtered set
            // instead.
            numbers.removeAll(noPermMembers);
        } catch (UnsupportedOperationException e) {
            return numbers.stream().filter(m -> !noPermMembers.contains(m)).collect(Collectors.toSet());
        }
        return numbers;
    }

    /**
     * Same classification as the Exception overload, used when a plain Throwable is passed;
     * non-business errors go to ThrowableHelper with 30 instead of 10.
     */
    public static String getErrorMsg(Throwable res) {
        String msg;
        if (res.getMessage() != null && res.getMessage().contains("KDBizException") ||
                res instanceof KDBizException || res instanceof EvalException || res instanceof NotificationException) {
            msg = res.getMessage();
        } else {
            msg = ThrowableHelper.generateFirstThreadCauseMessageInfo(res, 30);
        }
        return msg;
    }

}
