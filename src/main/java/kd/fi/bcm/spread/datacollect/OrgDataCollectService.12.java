package kd.fi.bcm.spread.datacollect;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.FormulaMessage;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import org.apache.commons.collections4.CollectionUtils;

public class OrgDataCollectService {
    private OrgDCContext _ctx;
    private List<Long> sortTempids;
    private Map<Long, DynamicObject> reportMap;
    private Map<String, String> shortNumbers;
    private List<Long> unCollectTmp;
    private long tmpId;
    int INIT_TEN = 10;

    /*判断是否按顺序采集，并得出按顺序采集的模版id*/
    private void sortTmp() {//查出采集顺序设置
        //如果需要按顺序采集
        if (_ctx.isSort()) {
            Set<Long> groupIds = getGroupIds();
            //查询DataCollectOrder中报表的最大值,只采集顺序表里面的业务模型,追加的默认不采集
            int maxNum = getMaxNum(groupIds);
            //查询顺序 按照顺序追加采集
            DynamicObjectCollection allSortGroups = getAllSortGroups(maxNum);
            Map<String, Long> map = getMap();
            List<Long> isReCollectTempIds = new ArrayList<>(INIT_TEN);
            List<Long> isNotReCollectTempIds = new ArrayList<>(INIT_TEN);
            List<Long> isWeavingTempIds = new ArrayList<>(INIT_TEN);
            for (DynamicObject sortGroup : allSortGroups) {
                String group = sortGroup.getString("group");
                //按顺序采集，设置的是最新的模版id 但是如果不是 本期的模版id 比如是v2 v1的  map.get(group); 找不到v2 所以templateid 是null 过滤掉
                Long templateid = map.get(group);
                if (templateid == null) {
                    continue;
                }
                isReCollectTempIds.add(templateid);
                isNotReCollectTempIds.add(templateid);
                String reportStatus = ReportStatusEnum.UNWEAVE.status();
                if (reportMap.get(templateid) != null) {
                    reportStatus = reportMap.get(templateid).getString("reportstatus");
                }
                //本期组织且已织造的报表 如果还在采集按顺序采集的范围内，重新采集时 先移除本次选择的object
                if (_ctx.getRealselectTmp() != null && _ctx.getRealselectTmp().contains(templateid) || (StringUtils.isEmpty(reportStatus) || !reportStatus.equals(ReportStatusEnum.WEAVING.status()))) {
                    continue;
                }
                isWeavingTempIds.add(templateid);
            }
            // removeAll drops every occurrence, so a woven template listed in several order rows
            // disappears from the non-recollect list entirely.
            isNotReCollectTempIds.removeAll(isWeavingTempIds);
            if (_ctx.isSort()) {
                // On recollect every mapped template is kept in setorder order. Otherwise woven
                // reports outside the current selection are left out.
                if (_ctx.isReCollect()) {
                    sortTempids = isReCollectTempIds;
                } else {
                    sortTempids = isNotReCollectTempIds;
                }
            }
        }
        // After this method sortTempids is never null. It is an empty list when sorting is off.
        if (sortTempids == null) {
            sortTempids = new ArrayList<>();
        }
    }

    /*根据模型和模版的id  获取模版分组*/
    private Set<Long> getGroupIds() {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter idQFilters = new QFilter("id", "in", _ctx.getAllExcuteTempIds());
        String selectFields = "id,group";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[]{modelQFilter, idQFilters}, null);
        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        return groupIds;
    }
    /*查询DataCollectOrder中报表的最大值*/
    private int getMaxNum(Set<Long> groupIds) {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        String selectFields = "id,setorder";

        DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter, groupQFilter}, "setorder asc");
        // Starting at 1 means an empty order table still gives 1, not 0. A setorder that is not
        // numeric makes parseInt throw NumberFormatException.
        int maxNum = 1;
        for (DynamicObject temp : allGroupTemp) {
            int setorder = Integer.parseInt(temp.getString("setorder"));
            maxNum = setorder > maxNum ? setorder : maxNum;
        }
        return maxNum;
    }
    /*查询顺序 按照顺序追加采集*/
    private DynamicObjectCollection getAllSortGroups(int maxNum) {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String selectFields = "id,group,template";
        // This query is not limited to the given groups. For example, group orders 2 and 5 give
        // maxNum 5, and every row of the model with setorder at most 5 is returned.
        QFilter maxQFilter = new QFilter("setorder", "<=", maxNum);
        return QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter, maxQFilter}, "setorder asc");
    }

    /*获取分组到当期版本报表id的映射*/
    private Map<String, Long> getMap() {
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String queryFields = "id,group";
        DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity", queryFields, new QFilter[]{modelQFilter}, null);
        Set<Long> templateIds = Sets.newHashSet();
        for (DynamicObject template : tempIds) {
            templateIds.add(template.getLong("id"));
        }
        //取各模版在本期适用的版本
        Map<Long, Long> source2Right = TemplateUtils.getRightTplIdByVersioned(_ctx.getModelId(), _ctx.getFyId(), _ctx.getPeriodId(), templateIds);
        Map<String, Long> map = new HashMap<>(INIT_TEN);
        for (DynamicObject template : tempIds) {
            Long sourceTempId = template.getLong("id");
            Long rightTempId = source2Right.get(sourceTempId);
            // Templates with no version valid for this fiscal year and period are left out, which
            // is why sortTmp skips groups missing from the map. If several templates share a
            // group, the last one put wins.
            if (rightTempId != null) {
                map.put(template.getString("group"), rightTempId);
            }
        }
        return map;
    }


    /*组装视图描述*/
    public String getDimensionText(Long temid, String orgNum) {
        StringBuilder sb = new StringBuilder();
        for (String dimNum : _ctx.getComMemMaps().get(temid).keySet()) {
            // Entity, year and period are fixed by the collect context, so they are left out of
            // the view text.
            if (PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.FY_DIM.equals(dimNum) || PresetConstant.PERIOD_DIM.equals(dimNum))
                continue;
            if (!shortNumbers.containsKey(dimNum)) {
                String shortNumber = DimTypesEnum.getShortNumberByNumber(dimNum);
                // Short numbers are cached per dimension in shortNumbers. A dimension without an
                // enum short number needs a matching bcm_dimension row in the model.
                if (StringUtils.isEmpty(shortNumber)) {
                    QFilter qf1 = new QFilter("model", "=", _ctx.getModelId());
                    QFilter qf2 = new QFilter("number", "=", dimNum);
                    DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "ShortNumber", new QFilter[]{qf1, qf2});
                    shortNumber = dim.getString("ShortNumber");
                }
                shortNumbers.put(dimNum, shortNumber);
            }
            String shortNumber = shortNumbers.get(dimNum);
            sb.append(shortNumber).append(':').append(_ctx.getComMemMaps().get(temid).get(dimNum)).append(',');
        }
        // This guard is needed because lastIndexOf returns -1 on an empty builder, and
        // substring(0, -1) would throw. For example, "A:x,B:y," is trimmed to "A:x,B:y".
        if (sb.length() == 0) {
            return "";
        }
        return sb.toString().substring(0, sb.lastIndexOf(","));
    }

    /**
     * 转换行列中的相对年份、期间，检查币种流程是否已提交，并校验变动类型与科目是否匹配
     */
    public String checkDimMember(Map<String, String> pageview, List<String> rowcols, List<String> rowcolMemNum, Set<String> lossAndCashflowAccountSet) {
        String errormsg = null;
        for (int i = 0; i < rowcols.size(); i++) {

            String memb = rowcolMemNum.get(i);
            String dimKey = rowcols.get(i);
            if (dimKey.equals(PresetConstant.FY_DIM)) {
                if ("CurrentYear".equals(memb) || "LastYear".equals(memb)) {
                    // The caller's row/column list is changed in place. A year that cannot be
                    // translated keeps its relative name.
                    rowcolMemNum.set(i, PeriodUtils.trans2SpecificFy(_ctx.getModelNum(), _ctx.getFyNum(), memb).orElse(memb));
                }
            } else if (dimKey.equals(PresetConstant.PERIOD_DIM)) {
                if ("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb)) {
                    // Unlike the year branch, an empty Optional here throws
                    // NoSuchElementException.
                    rowcolMemNum.set(i, PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(), _ctx.getPeriodNum(), memb, false).get());
                }
            }
            // The first submitted currency flow returns at once, and the change-type check is
            // skipped.
            if (checkMcStatus(dimKey, memb))
                return String.format(ResManager.loadKDString("%s流程已经提交。", "OrgDataCollectService_5", "fi-bcm-business", new Object[0]), memb);
        }

        // 先取页面维的变动类型和科目成员
        String changetypeMemberNum = null;
        String accountMemberNum = null;
        for (Map.Entry<String, String> entry : pageview.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (key.equals(DimTypesEnum.CHANGETYPE.getNumber())) {
                changetypeMemberNum = value;
            } else if (key.equals(DimTypesEnum.ACCOUNT.getNumber())) {
                accountMemberNum = value;
            }
        }
        // 二维模版就取二维数的值
        if (changetypeMemberNum == null) {
            changetypeMemberNum = getMemberNumber(DimTypesEnum.CHANGETYPE.getNumber(), rowcols, rowcolMemNum);
        }
        if (accountMemberNum == null) {
            accountMemberNum = getMemberNumber(DimTypesEnum.ACCOUNT.getNumber(), rowcols, rowcolMemNum);
        }
        if ("YTD".equals(changetypeMemberNum) || "CurrentPeriod".equals(changetypeMemberNum)) {
            // The scenario row is cached per thread under the scenario id, so repeated checks do
            // not query again.
            DynamicObject sceneMember = (DynamicObject) ThreadCache.get(_ctx.getScenarioId(), () -> {
                QFilter qf = new QFilter("id", "=", _ctx.getScenarioId());
                return QueryServiceHelper.queryOne("bcm_scenemembertree", "dchangetype", new QFilter[]{qf});
            });
            // A YTD scenario with the current-period change type, or a current-period scenario
            // with YTD, is rejected only for loss and cash-flow accounts. A null result means no
            // error.
            if (DChangeTypeEnum.YTD.getIndex().equals(sceneMember.getString("dchangetype")) && ("CurrentPeriod".equals(changetypeMemberNum))) {
                if (accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
                    // 亏损、现金流类科目不能选择本期
                    errormsg = FormulaMessage.getYtdMseeage();
                }
            } else if (DChangeTypeEnum.CurrentPeriods.getIndex().equals(sceneMember.getString("dchangetype")) && ("YTD".equals(changetypeMemberNum))) {
                if (accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
                    // 亏损、现金流类科目不能选择本年累计
                    errormsg = FormulaMessage.getCurrentperiodMseeage();
                }
            }
        }

        return errormsg;
    }

    public List<Long> checkCurrencyMcstatus() {
        // This returns a new list and leaves the field of the same name untouched. Each template
        // is added at most once, because its map holds a single Currency key.
        List<Long> unCollectTmp = new ArrayList<>();
        for (Long templeteId : _ctx.getAllExcuteTempIds()) {
            Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
            Set<Map.Entry<String, String>> pageview = pageviewdimemberNum.entrySet();
            for (Map.Entry<String, String> entry : pageview) {
                if (checkMcStatus(entry.getKey(), entry.getValue())) {
                    unCollectTmp.add(templeteId);
                }
            }
        }
        return unCollectTmp;
    }

    public boolean checkMcStatus(String key, String value) {
        if ("Currency".equals(key)) {
            // getEc() must not be null here, unlike getPc(), which is null-checked. Currencies
            // other than EC or PC always give false.
            if ("EC".equals(value) || _ctx.getEc().equals(value)) {
                return _ctx.getMc().getFlow().isSubmit();
            } else if ("PC".equals(value) || (_ctx.getPc() != null && _ctx.getPc().equals(value))) {
                return _ctx.getMc().getPcFlow().isSubmit();
            }
        }
        return false;
    }

    public void setTmpId(long tmpId){
        this.tmpId = tmpId;
    }

    public static Set<String> getLossAndCashflowAccountType(long modelId) {
        // The set is cached globally per model under "getLossAndCashflowAccountSet_<modelId>".
        // Account type changes are not seen while the entry stays cached.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(Joiner.on("_").join("getLossAndCashflowAccountSet", modelId),
                () -> {
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add(new QFilter("model.id", "=", modelId));
                    qfBuilder.add(new QFilter("accounttype", "in", Arrays.asList(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index)));
                    DynamicObjectCollection dys = QueryServiceHelper.query("bcm_accountmembertree", "number,accounttype", qfBuilder.toArray());
                    if (dys.size() > 0) {
                        Set<String> accountTypeEnumSet = new HashSet<>(dys.size());
                        for (DynamicObject dy : dys) {
                            accountTypeEnumSet.add(dy.getString("number"));
                        }
                        return accountTypeEnumSet;
                    }
                    return new HashSet<>();
                }
        );
    }

    public static String getMemberNumber(String dimNumber, List<String> rowcols, List<String> rowcolMemNum) {
        int index = -1;
        int j = rowcols.size();
        // The last matching index wins. The result is null when the dimension is not among rows or
        // columns.
        for (int i = 0; i < j; i++) {
            if (dimNumber.equals(rowcols.get(i))) {
                index = i;
            }
        }
        if (index != -1) {
            return rowcolMemNum.get(index);
        }
        return null;
    }

    /*标记采集失败*/
    private void markCompleteError(long tmpId) {
        // 设置采集组错误
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", _ctx.getModelId());
        qfBuilder.add("scenario", "=", _ctx.getScenarioId());
        qfBuilder.add("fy", "=", _ctx.getFyId());
        qfBuilder.add("period", "=", _ctx.getPeriodId());
        qfBuilder.add("org", "=", _ctx.getBaseOrgId());
        qfBuilder.add("template.id", "=", tmpId);
        // This expects one collect record for this model, scenario, year, period, org and
        // template. Only the status and modify date are changed.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
                "collectstatus,modifydate,modifier,startdate", qfBuilder.toArray());

        dynamicObject.set("collectstatus", DataCollectRecordEnum.BREAK.index);
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

}
