/*
 * Finds check records in bcm_checkrecord for a model, scenario, year, period and creation type,
 * narrowed by optional keys from a parameter map, and either returns their ids or builds
 * CheckRecordInfo objects whose entries are flattened into maps keyed by dimension number. Both
 * query methods share buildQFBuilderByParam, which turns map keys into filter clauses.
 * getFieldNameByDimInfo maps a dimension to its entry field path, so filters and entry maps use
 * the same columns. openCheckDetailPage reads the first given record for its context, then either
 * reactivates an already open detail page for the same id set or opens bcm_checkdetail with a
 * serialized CheckParam.
 */
package kd.fi.bcm.business.check.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.bizrule.CheckRecordInfo;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.StringUtils;

public class CheckLinkQueryHelper {

    /**
     * Used only to log the incoming parameters of linkQueryCheckRecord.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CheckLinkQueryHelper.class);

    /**
     * Mixes header fields with entry fields, so the query returns one row per entry line with the
     * header values repeated on each row; queryCheckRecordInfo regroups the rows by header id, and
     * buildEntryData reads its values from these columns.
     */
    public static final String ENTRY_SELECT_FIELDS = "id,number,checktmpl.number,entity.number,myentity.number,oppositeentity.number,currency.number,mycvtmoney,opcvtmoney,cvtdifmoney,status,mark,"
            + "entryentity.id,"
            + "entryentity.entrydebitaccout.number ,entryentity.entrycreditaccout.number ,entryentity.entrydebit ,entryentity.entrycredit ,entryentity.entrydebelimval ,entryentity.entrycreelimval,"
            + "entryentity.entryaudittrail.number ,entryentity.entrychangetype.number ,entryentity.entrydim1.number,"
            + "entryentity.entrydim2.number,entryentity.entrydim3.number,entryentity.entrydim4.number,entryentity.entrydim5.number,entryentity.entrydim6.number,"
            + "entryentity.entrycompany.number,entryentity.entryprocess.number,entryentity.entrymultigaap.number,entryentity.entrydatasort.number,entryentity.entrymycompany.number,"
            + "entryentity.entryorg.number,entryentity.entrydiffmode,entryentity.entrydiffmethod,entryentity.difftype,entryentity.seq,entryentity.groupkey";

    /**
     * 查询核对记录
     */
    public static List<CheckRecordInfo> queryCheckRecordInfo(
            Long modelId, Long scenarioId, Long yearId, Long periodId,
            Long currencyId, Map<String, Object> paramMap) {
        List<CheckRecordInfo> result = new ArrayList<>(16);

        // A missing reportType key falls back to the adjustment value and so selects
        // CHECKADJUST_CREATE; any other value, including an explicit null, selects CHECK_CREATE.
        CheckCreateTypeEnum reportType = CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(paramMap.getOrDefault("reportType", CheckCreateTypeEnum.CHECKADJUST_CREATE.value)) ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE;
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("scene", "=", scenarioId);
        qfBuilder.and("year", "=", yearId);
        qfBuilder.and("period", "=", periodId);
        qfBuilder.and("createtype", "=", reportType.value);
        // Unlike linkQueryCheckRecord, this query also filters on currency.
        qfBuilder.and("currency", "=", currencyId);

        // paramMap must not be null here, since getOrDefault was already called on it.
        buildQFBuilderByParam(modelId, qfBuilder, paramMap);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord", ENTRY_SELECT_FIELDS, qfBuilder.toArray());
        if (!dynamicObjects.isEmpty()) {
            //根据主表id对分录进行分组
            String modelNum = MemberReader.findModelNumberById(modelId);
            // The model's dimensions decide which keys each entry map receives.
            Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);
            // groupingBy collects into a hash map, so records are not returned in query order;
            // every row of a group shares the header values, so the first row supplies them.
            dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getLong("id"))).forEach((id, datas) -> {
                DynamicObject item = datas.get(0);
                CheckRecordInfo checkRecordInfo = new CheckRecordInfo();
                checkRecordInfo.setId(item.getLong("id"));
                checkRecordInfo.setNumber(item.getString("number"));
                checkRecordInfo.setCheckTmplNum(item.getString("checktmpl.number"));
                checkRecordInfo.setMergeEntityNum(item.getString("entity.number"));
                checkRecordInfo.setMyCompanyNum(item.getString("myentity.number"));
                checkRecordInfo.setOpCompanyNum(item.getString("oppositeentity.number"));
                checkRecordInfo.setCurrencyNum(item.getString("currency.number"));
                checkRecordInfo.setMyCvtMoney(item.getBigDecimal("mycvtmoney"));
                checkRecordInfo.setOpCvtMoney(item.getBigDecimal("opcvtmoney"));
                checkRecordInfo.setDiffMoney(item.getBigDecimal("cvtdifmoney"));
                // Each row of the group becomes one entry map.
                checkRecordInfo.setEntryList(datas.stream().map(d -> buildEntryData(d, modelNum, dimMap)).collect(Collectors.toList()));
                result.add(checkRecordInfo);
            });
        }

        return result;
    }

    private static Map<String, Object> buildEntryData(DynamicObject dynamicObject, String modelNum, Map<String, DynamicObject> dimMap) {
        Map<String, Object> result = new HashMap<>(16);
        // Null amounts become zero so the subtractions below cannot fail on null.
        BigDecimal entrydebit = dynamicObject.getBigDecimal("entryentity.entrydebit") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("entryentity.entrydebit");
        BigDecimal entrycredit = dynamicObject.getBigDecimal("entryentity.entrycredit") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("entryentity.entrycredit");
        BigDecimal entrydebelimval = dynamicObject.getBigDecimal("entryentity.entrydebelimval") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("entryentity.entrydebelimval");
        BigDecimal entrycreelimval = dynamicObject.getBigDecimal("entryentity.entrycreelimval") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("entryentity.entrycreelimval");

        // Converted money is credit minus debit, e.g. credit 100 and debit 30 give 70; elimination
        // money is debit minus credit elimination, e.g. 50 and 20 give 30.
        result.put("entrycvtmoney", entrycredit.subtract(entrydebit));
        result.put("entryelimmoney", entrydebelimval.subtract(entrycreelimval));

        result.put("entryId", dynamicObject.getLong("entryentity.id"));
        result.put("entrydebit", entrydebit);
        result.put("entrycredit", entrycredit);

        result.put("entrydebelimval", entrydebelimval);
        result.put("entrycreelimval", entrycreelimval);

        dimMap.forEach((dimNum, dimDyn) -> {
            if ("Account".equals(dimNum)) {
                // The debit account is preferred; the credit account is used only when the debit
                // account number is empty.
                String accoutNum = StringUtils.isNotEmpty(dynamicObject.getString("entryentity.entrydebitaccout.number")) ? dynamicObject.getString("entryentity.entrydebitaccout.number") : dynamicObject.getString("entryentity.entrycreditaccout.number");
                result.put(dimNum, accoutNum);
                // Looks up the account member in the model's Account dimension and stores "1" when
                // DrCRDirectEnum.isDc accepts its drcrdirect property, otherwise "0".
                result.put("isDc", DrCRDirectEnum.isDc((String) BcmThreadCache.findMemberByNum(modelNum, PresetConstant.ACCOUNT_DIM, accoutNum).getProperty("drcrdirect"))?"1":"0");
            } else if ("Currency".equals(dimNum)) {
                // Currency comes from the header's currency, not from an entry field.
                result.put(dimNum, dynamicObject.getString("currency.number"));
            } else {
                String fieldName = getFieldNameByDimInfo(dimDyn);
                // Dimensions that map to no entry field are left out of the map.
                if (StringUtils.isNotEmpty(fieldName)) {
                    result.put(dimNum, dynamicObject.getString(fieldName));
                }
            }
        });

        return result;
    }

    /**
     * 核对记录联查
     */
    public static List<Long> linkQueryCheckRecord(Long modelId, Long scenarioId,
                                                  Long yearId, Long periodId,
                                                  Map<String, Object> paramMap,
                                                  CheckCreateTypeEnum reportType) {
        // An empty list, never null, is returned when a required id is missing or paramMap is null
        // or empty, so no query runs without the base filters.
        List<Long> checkRecordIds = new ArrayList<>(8);
        if (modelId == null || scenarioId == null || yearId == null || periodId == null
                || paramMap == null || paramMap.isEmpty()) {
            return checkRecordIds;
        }

        log.info("linkQueryCheckRecord param" + ObjectSerialUtil.toJson(paramMap));

        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("scene", "=", scenarioId);
        qfBuilder.and("year", "=", yearId);
        qfBuilder.and("period", "=", periodId);
        // reportType is dereferenced here and must not be null; currency is not filtered in this
        // method.
        qfBuilder.and("createtype", "=", reportType.value);

        buildQFBuilderByParam(modelId, qfBuilder, paramMap);

        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_checkrecord", "id", qfBuilder.toArray());
        if (dyns != null && !dyns.isEmpty()) {
            dyns.forEach(dyn -> checkRecordIds.add(dyn.getLong("id")));
        }
        return checkRecordIds;
    }

    /**
     * 将参数构造为QFilter
     */
    private static void buildQFBuilderByParam(Long modelId, QFBuilder qfBuilder, Map<String, Object> paramMap) {
        // Dimension numbers loaded here are later matched against paramMap keys.
        Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);

        // A missing key or a value of 0 adds no entity-id filter.
        if (LongUtil.toLong2(paramMap.getOrDefault("mergeEntityId", 0)) != 0) {
            qfBuilder.and("entity.id", "=", LongUtil.toLong2(paramMap.get("mergeEntityId")));
        }

        // Presence of the key is enough, so a key mapped to null still adds an equality filter on
        // null.
        if (paramMap.containsKey("mergeEntityNum")) {
            qfBuilder.and("entity.number", "=", paramMap.get("mergeEntityNum"));
        }
        if (LongUtil.toLong2(paramMap.getOrDefault("checkTmplId", 0)) != 0) {
            qfBuilder.and("checktmpl.id", "=", LongUtil.toLong2(paramMap.get("checkTmplId")));
        }

        if (paramMap.containsKey("number")) {
            qfBuilder.and("number", "=", paramMap.get("number"));
        }

        // A List value becomes an "in" filter over several template numbers; any other non-null
        // value becomes an equality filter.
        if (paramMap.containsKey("checkTmplNum") && paramMap.get("checkTmplNum") != null) {
            Object checkTmplNumPram = paramMap.get("checkTmplNum");
            if (checkTmplNumPram instanceof List) {
                qfBuilder.and("checktmpl.number", "in", checkTmplNumPram);
            } else {
                qfBuilder.and("checktmpl.number", "=", checkTmplNumPram);
            }

        }

        if (paramMap.containsKey("status")) {
            // A status of "1" filters on "1"; any other value, including null, filters on "2".
            qfBuilder.and("status", "=", "1".equals(paramMap.get("status")) ? "1" : "2");
        }
        if (paramMap.containsKey("diffmode")) {
            qfBuilder.and("diffmode", "=", paramMap.get("diffmode"));
        }
        if (paramMap.containsKey("diffmethod")) {
            qfBuilder.and("diffmethod", "=", paramMap.get("diffmethod"));
        }

        // A one-element list means an exact difference; two elements mean an inclusive range, e.g.
        // [-10, 10] keeps differences from -10 to 10; any other size adds nothing, and the
        // elements are assumed to be BigDecimal.
        if (paramMap.containsKey("diffmoney") && paramMap.get("diffmoney") instanceof List) {
            List<BigDecimal> diffmoneyParam = (List<BigDecimal>) paramMap.get("diffmoney");
            if (diffmoneyParam.size() == 1) {
                qfBuilder.and("cvtdifmoney", "=", diffmoneyParam.get(0));
            } else if (diffmoneyParam.size() == 2) {
                qfBuilder.and(new QFilter("cvtdifmoney", ">=", diffmoneyParam.get(0)).and("cvtdifmoney", "<=", diffmoneyParam.get(1)));
            }
        }

        if (paramMap.containsKey("hasdiff")) {
            // "1" keeps records whose converted difference is non-zero; any other value keeps only
            // those with no difference.
            if (paramMap.get("hasdiff").equals("1")) {
                qfBuilder.and("cvtdifmoney", "!=", BigDecimal.ZERO);
            } else {
                qfBuilder.and("cvtdifmoney", "=", BigDecimal.ZERO);
            }
        }

        //构造动态维度
        dimMap.forEach((dimNum, dimDyn) -> {
            if (!paramMap.containsKey(dimNum)) {
                return;
            }
            if ("Account".equals(dimNum)) {
                // An account matches when it is either the debit or the credit account of an entry
                // line.
                qfBuilder.and(new QFilter("entryentity.entrydebitaccout.number", "=", paramMap.get(dimNum))
                        .or("entryentity.entrycreditaccout.number", "=", paramMap.get(dimNum)));
                return;
            }
            String fieldName = getFieldNameByDimInfo(dimDyn);
            if (StringUtils.isNotEmpty(fieldName)) {
                // Dimensions with no mapped field add no filter, so such a key is ignored.
                qfBuilder.and(fieldName, "=", paramMap.get(dimNum));
            }
        });

    }

    /**
     * num字段映射的字段名
     */
    private static String getFieldNameByDimInfo(DynamicObject dimDyn) {
        // System dimensions are identified by their own number and custom dimensions by their
        // fieldmapped value, e.g. a mapped value of "dim3" gives "entryentity.entrydim3.number".
        String dimNum = dimDyn.getBoolean("issysdimension") ?
                dimDyn.getString("number") : dimDyn.getString("fieldmapped");
        if (dimNum.startsWith("dim")) {
            return String.format("entryentity.entry%s.number", dimNum);
        } else {
            switch (dimNum) {
                case "Process":
                    return "entryentity.entryprocess.number";
                case "AuditTrail":
                    return "entryentity.entryaudittrail.number";
                case "Entity":
                    return "entryentity.entryorg.number";
                case "MyCompany":
                    return "entryentity.entrymycompany.number";
                case "ChangeType":
                    return "entryentity.entrychangetype.number";
                case "MultiGAAP":
                    return "entryentity.entrymultigaap.number";
                case "DataSort":
                    return "entryentity.entrydatasort.number";
                case "Currency":
                    return "entryentity.entrycurrency.number";
                case "InternalCompany":
                    return "entryentity.entrycompany.number";
            }
            // An unknown dimension yields an empty string, which both callers treat as "no field"
            // and skip.
            return "";
        }
    }

    public static void openCheckDetailPage(List<Long> ids, IFormView view) {
        // Does nothing on a null view or a null or empty id list.
        if (ids == null || view == null || ids.isEmpty()) {
            return;
        }

        // Only the first id is read; its model, scenario, year, period, entity and creation type
        // serve as context for the whole id list.
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checkrecord",
                "id,checktmpl.id,model.id,scene.id,year.id,period.id,createtype,entity.id,entity.number,"
                        + "myentity.number,oppositeentity.number,entity.cslscheme.id",
                new QFilter[]{new QFilter("id", "=", ids.get(0))});
        // If the first record no longer exists, no page is opened.
        if (dyn == null) {
            return;
        }

        long modelId = dyn.getLong("model.id");
        // Ids are joined with "_", e.g. [11, 12] gives "11_12"; its hash, with page id, app id and
        // user id, forms the page id, so the same id set opened again from the same page and user
        // maps to the same page.
        String obId = String.join("_", ids.stream().map(e -> e.toString()).collect(Collectors.toList()));
        IFormView mainPageView = view.getMainView();
        IFormView parentView = view.getParentView();
        String pageId = view.getPageId() + "_" + view.getFormShowParameter().getAppId() + "_"
                + Long.parseLong(RequestContext.get().getUserId()) + "_" + obId.hashCode();
        // The existing page is reused only when a main view holds it and the current view has a
        // parent; otherwise a new page is shown.
        if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            view.sendFormAction(childFormView);
        } else {
            // Without a main view, the current view stands in for it when the form action is sent.
            mainPageView = mainPageView == null ? view : mainPageView;
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_checkdetail");
            param.setCustomParam("id", ids);
            param.setPageId(pageId);
            param.setCustomParam("model", modelId);
            param.setCustomParam("createtype", dyn.getString("createtype"));
            // Tells the detail page whether the current user has root permission on the record's
            // model.
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), dyn.getString("model.id"));
            param.setCustomParam("KEY_ISROOT", isAdmin);

            param.setCustomParam("cslschemeId", dyn.getLong("entity.cslscheme.id"));
            param.setCustomParam("KEY_MODEL_ID", modelId);
            param.setCustomParam("KEY_SCENARIO_ID", dyn.getLong("scene.id"));
            param.setCustomParam("KEY_YEAR_ID", dyn.getLong("year.id"));
            param.setCustomParam("KEY_PERIOD_ID", dyn.getLong("period.id"));
            // Member ids are paired with numbers resolved through MemberReader; the creation type
            // follows the same rule as in queryCheckRecordInfo.
            CheckParam checkParam = new CheckParam(
                    Pair.onePair(dyn.getLong("model.id"), MemberReader.findModelNumberById(modelId))
                    , Pair.onePair(dyn.getLong("scene.id"), MemberReader.findScenaMemberById(modelId, dyn.getLong("scene.id")).getNumber())
                    , Pair.onePair(dyn.getLong("year.id"), MemberReader.findFyMemberById(modelId, dyn.getLong("year.id")).getNumber())
                    , Pair.onePair(dyn.getLong("period.id"), MemberReader.findPeriodMemberById(modelId, dyn.getLong("period.id")).getNumber())
                    , Pair.onePair(dyn.getLong("entity.id"), dyn.getString("entity.number"))
                    , null, true, true, null, "all", null,
                    Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, dyn.getString("createtype")) ? CheckCreateTypeEnum.CHECKADJUST_CREATE : CheckCreateTypeEnum.CHECK_CREATE);
            // Stored as serialized bytes so the detail page can rebuild the same CheckParam.
            param.setCustomParam("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
            param.setCustomParam("showstyle", "numbername");
            // With no parent view the form opens from the current view; otherwise it opens from
            // the parent, and the action is sent to that view so the page appears.
            if (parentView == null) {
                XkMergeUtils.setMainNewTabPage(view.getFormShowParameter().getAppId(), view, param);
                view.showForm(param);
                view.sendFormAction(mainPageView);
            } else {
                XkMergeUtils.setMainNewTabPage(view.getFormShowParameter().getAppId(), parentView, param);
                parentView.showForm(param);
                view.sendFormAction(parentView);
            }
        }
    }


}
