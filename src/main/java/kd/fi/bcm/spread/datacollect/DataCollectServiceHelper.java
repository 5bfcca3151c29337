/*
 * Buffers formula-collected cell values into OLAP cell sets and writes them to the cube once a set
 * reaches a given cell count. For each key it builds one save command: members that every cell
 * shares become fixed dimensions, and the other dimensions are the ones each cell varies on. The
 * command and cell-set maps live in the DataCollectModel or OrgDCContext passed in. The command is
 * built first, and every later cell is reordered to that command's dimension order before it is
 * stored. The same class also checks report status, marks collect records, builds error-log
 * entities, loads report entities by currency, stamps status objects and resyncs collect-order
 * groups after a model import.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Every method is static and keeps no state of its own; cached commands and cell sets live in the
 * context object each caller passes in.
 */
public class DataCollectServiceHelper {

    /**
     * Field of a currency member that is compared with the currency the helper resolves when it
     * picks reports.
     */
    private static final String NUMBER = "number";
    /**
     * Watch logger that times each OLAP save in saveOlap.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, DataCollectServiceHelper.class);

    /**
     * 拼装公式取数的保存指令，保存数据时候使用
     *
     * @param temId               模板id
     * @param rowCol              维度标准
     * @param rowcolMemNum        维度成员对应报表中的维度
     * @param value               cell的值
     * @param orgNum              组织
     * @param dataCollectModel    上下文
     * @param dcsize              达到该单元格数量时保存
     */
    public static void saveSpreadData(long temId, String[] rowCol, String[] rowcolMemNum, Object value, String orgNum,
                                      DataCollectModel dataCollectModel, int dcsize) {
        // Commands and cell sets use the key "temId!orgNum", while the member map uses
        // "temId||orgNum". For example, template 1001 and org "A01" give "1001!A01" and
        // "1001||A01". The command is built only on the first cell for that key.
        if (dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum) == null) {
            SaveCommandInfo info = new SaveCommandInfo();
            ((Map) dataCollectModel.getIdMaps().get(temId + "||" + orgNum)).put("Entity", orgNum);
            // 固定维度
            List<String> rowcolMemNumList = Arrays.asList(rowCol);
            for (String key : (Set<String>) ((Map) dataCollectModel.getIdMaps().get(temId + "||" + orgNum)).keySet()) {
                // Dimensions in rowCol change from cell to cell, so they must not also be fixed.
                if (rowcolMemNumList.contains(key)) {
                    continue;
                }
                info.addfixedDimension(new String[]{key, (String) ((Map) dataCollectModel.getIdMaps()
                        .get(temId + "||" + orgNum)).get(key)});
            }
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            OlapCommandUtil.addSourceMeasure(dataCollectModel.getModelDy(), info, OlapSourceEnum.F1);
            // 公式维度
            info.setDimensions(rowCol);
            dataCollectModel.getTemCmdInfos().put(temId + "!" + orgNum, info);
        }
        Map<String, CellSet> temCellSets = dataCollectModel.getTemCellSets();
        if (temCellSets.get(temId + "!" + orgNum) == null) {
            // The first cell creates a set laid out in rowCol order, which equals the command's
            // dimension order, so this cell needs no reordering.
            CellSet cellSets = new CellSet(rowCol, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);
            cellSets.set(rowcolMemNum, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
            temCellSets.put(temId + "!" + orgNum, cellSets);
        } else {
            // Later cells are mapped through checkMems so their members line up with the stored
            // command's dimension order, even if the caller passes rowCol in another order.
            rowcolMemNum = checkMems(dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum).getDimensions(), rowCol, rowcolMemNum);
            temCellSets.get(temId + "!" + orgNum).set(rowcolMemNum, FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
        }
        int count = temCellSets.get(temId + "!" + orgNum).getCount();
        // The save happens only when the count equals dcsize exactly. Removing the set means the
        // next cell starts a new one, while the cached command is kept. Cells still below the
        // threshold stay in the map.
        if (count == dcsize) {
            // The entity member's base tree node id is used as the org for the DC currency
            // translation in saveOlap.
            Long baseOrgId = MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getBaseTreeNode().getId();
            saveOlap(dataCollectModel.getTemCmdInfos().get(temId + "!" + orgNum), temCellSets.remove(temId + "!" + orgNum),
                    dataCollectModel.getModelDy(), baseOrgId, dataCollectModel.getFyid(), dataCollectModel.getPeriodid());
        }
    }

    /**
     * 拼装公式取数的保存指令，保存数据时候使用
     *
     * @param temId               模板id
     * @param rowCol              维度标准
     * @param rowcolMemNum        维度成员对应报表中的维度
     * @param value               cell的值
     * @param orgNum              组织
     * @param ctx                 上下文
     * @param dcsize              达到该单元格数量时保存
     */
    public static void saveSpreadData(long temId, String[] rowCol, String[] rowcolMemNum, Object value, String orgNum,
                                      OrgDCContext ctx, int dcsize) {
        // Works like the overload above, but the key is the template id alone, and common members
        // come from the context's per-template map.
        List<String> rowcolLists = new ArrayList<>(10);
        // 固定维度
        if (ctx.getTemCmdInfos().get(temId) == null) {
            SaveCommandInfo info = new SaveCommandInfo();
            ((Map) ctx.getComMemMaps().get(temId)).put("Entity", orgNum);
            Collections.addAll(rowcolLists, rowCol);
            for (String key : (Set<String>) ((Map) ctx.getComMemMaps().get(temId)).keySet()) {
                String currency = (String) ((Map) ctx.getComMemMaps().get(temId)).get(DimTypesEnum.CURRENCY.getNumber());
                if (rowcolLists.contains(key)) {
                    continue;
                }
                // A DC or EC currency is not stored as a fixed member. The currency dimension
                // moves into the variable dimensions, and each cell gets the real currency member
                // later from changeCurrencyForCell. For example, rowCol [Account] with a common
                // currency of DC gives the command dimensions [Account, currency].
                if (DimTypesEnum.CURRENCY.getNumber().equals(key) && ("DC".equals(currency) || "EC".equals(currency))) {
                    rowcolLists.add(DimTypesEnum.CURRENCY.getNumber());
                    continue;
                }
                info.addfixedDimension(new String[]{key, (String) ((Map) ctx.getComMemMaps().get(temId)).get(key)});
            }
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            OlapCommandUtil.addSourceMeasure(ctx.getModelNum(), info, OlapSourceEnum.F1);
            info.setDimensions(rowcolLists.toArray(new String[0]));
            ctx.getTemCmdInfos().put(temId, info);
            // The list is emptied so it can be refilled from rowCol below for the per-cell member
            // lookup.
            rowcolLists.clear();
        }
        // 模板维度
        List<String> numberLists = new ArrayList<>(10);
        Collections.addAll(rowcolLists, rowCol);
        Collections.addAll(numberLists, rowcolMemNum);
        // Currency, process and org come from the cell's own members when rowCol has that
        // dimension, otherwise from the template's common member map. For example, rowCol
        // [Account, currency] with members [X, DC] gives the currency DC.
        String currency = rowcolLists.indexOf(DimTypesEnum.CURRENCY.getNumber()) == -1 ? (String) ((Map) ctx.getComMemMaps().get(temId)).get(DimTypesEnum.CURRENCY.getNumber()) : numberLists.get(rowcolLists.indexOf(DimTypesEnum.CURRENCY.getNumber()));
        String process = rowcolLists.indexOf(DimTypesEnum.PROCESS.getNumber()) == -1 ? (String) ((Map) ctx.getComMemMaps().get(temId)).get(DimTypesEnum.PROCESS.getNumber()) : numberLists.get(rowcolLists.indexOf(DimTypesEnum.PROCESS.getNumber()));
        String org = rowcolLists.indexOf(DimTypesEnum.ENTITY.getNumber()) == -1 ? (String) ((Map) ctx.getComMemMaps().get(temId)).get(DimTypesEnum.ENTITY.getNumber()) : numberLists.get(rowcolLists.indexOf(DimTypesEnum.ENTITY.getNumber()));
        Pair<String, String> msg = null;
        Map<Long, CellSet> temCellSets = ctx.getTemCellSets();
        if (temCellSets.get(temId) == null) {
            collectDims(temId, rowCol, rowcolMemNum, ctx, rowcolLists, numberLists, currency, process, org);
            // The set is laid out in the stored command's dimension order, which can include an
            // appended currency dimension. collectDims runs first so numberLists has the same
            // length.
            CellSet cellSets = new CellSet(ctx.getTemCmdInfos().get(temId).getDimensions().toArray(new String[0]), new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);
            cellSets.set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
            temCellSets.put(temId, cellSets);
        } else {
            collectDims(temId, rowCol, rowcolMemNum, ctx, rowcolLists, numberLists, currency, process, org);
            temCellSets.get(temId).set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), value);
        }
        int count = temCellSets.get(temId).getCount();
        // The set is removed before the status check, so if the exception is thrown the buffered
        // cells for this template are dropped and nothing is saved.
        if (count == dcsize) {
            // 如果已经编制执行完成
            CellSet cellSet = temCellSets.remove(temId);
            // Blocks the save when this org, period and currency already has a committed or
            // completed report for the template.
            if (isExistCommitReport(temId, ctx.getBaseOrgId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getModelId(), ctx.getScenarioId(), ctx.getCurrencyId(temId))) {
                throw new NotificationException(ResManager.loadKDString("报表编制完成或已上报，不能重新执行公式取数。", "OrgDataCollectService_23", "fi-bcm-business", new Object[0]));
            }
            saveOlap(ctx.getTemCmdInfos().get(temId), cellSet, ctx.getModelNum(), ctx.getBaseOrgId(), ctx.getFyId(), ctx.getPeriodId());
        }
    }

    /**
     * 如果已经编制执行完成
     *
     * @param temId ignore
     * @param orgId ignore
     * @param yearId ignore
     * @param periodId ignore
     * @param modelId ignore
     * @param sceneId ignore
     * @param currency ignore
     * @return ignore
     */
    public static boolean isExistCommitReport(long temId, long orgId, long yearId, long periodId, long modelId, long sceneId, long currency) {
        // Returns true when at least one bcm_reportentity row matches all seven ids and its status
        // is commit or complete. Any other status returns false.
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("entity", "=", orgId));
        builder.add(new QFilter("fyear", "=", yearId));
        builder.add(new QFilter("period", "=", periodId));
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("template", "=", temId));
        builder.add(new QFilter("scene", "=", sceneId));
        builder.add(new QFilter("currency", "=", currency));
        builder.add(new QFilter("reportstatus", "in", new String[]{ReportStatusEnum.COMMIT.status(), ReportStatusEnum.COMPLETE.status()}));
        return QueryServiceHelper.exists("bcm_reportentity", builder.toArray());
    }

    /**
     * Reorders the cell members to the command's dimension order and replaces numberLists with
     * them. It then resolves a DC or EC currency, which can append the currency dimension and
     * member to the two lists.
     */
    private static void collectDims(long temId, String[] rowCol, String[] rowcolMemNum, OrgDCContext ctx, List<String> rowcolLists, List<String> numberLists,
                                    String currency, String process, String org) {
        rowcolMemNum = checkMems(ctx.getTemCmdInfos().get(temId).getDimensions(), rowCol, rowcolMemNum);
        numberLists.clear();
        Collections.addAll(numberLists, rowcolMemNum);
        changeCurrencyForCell(ctx, rowcolLists, numberLists, currency, process, org);
    }

    /**
     * Before saving, a fixed DC currency is swapped for the concrete currency member that
     * TransMemberUtil resolves. This only happens when a process member is also fixed, and the
     * lookup uses the org, year and period. All other fixed members are saved as they stand.
     */
    private static void saveOlap(SaveCommandInfo info, CellSet cellSet, String cube, long orgId, long yearId, long periodId) {
        logger.startWatch();
        String bpNum = null;
        String crNum = null;
        for (FixedDimension ff : info.getFixedDimensions()) {
            if (DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
                bpNum = ff.getValue();
            }
            if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName())) {
                crNum = ff.getValue();
            }
        }
        if (bpNum != null && "DC".equals(crNum)) {
            for (int i = 0; i < info.getFixedDimensions().size(); i++) {
                FixedDimension ff = info.getFixedDimensions().get(i);
                if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName()) && "DC".equals(ff.getValue())) {
                    info.getFixedDimensions().remove(ff);
                    Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(cube, orgId, bpNum, "DC", yearId, periodId);
                    info.addfixedDimension(new String[]{DimTypesEnum.CURRENCY.getNumber(), msg.p2});
                }
            }
        }
        logger.info("bcm_olapSave_calculateByTemplate: begin olapSave");
        // Sends the command and cells to the cube using OrgDataCollectService's combine type.
        OlapServiceHelper.saveData(info, cellSet, cube, true, true, OrgDataCollectService.combineType);
        logger.infoEnd("bcm_olapSave_calculateByTemplate: end olapSave");
    }

    /**
     * Applies only to DC or EC. The org's entity member id and the process are translated to a
     * concrete currency member, with zero passed for year and period. If a cell member equals the
     * currency code it is replaced, otherwise the currency dimension and the member are appended.
     */
    private static void changeCurrencyForCell(OrgDCContext ctx, List<String> rowcolLists, List<String> numberLists, String currency, String process, String org) {
        if ("DC".equals(currency) || "EC".equals(currency)) {
            long orgid = MemberReader.findEntityMemberByNum(ctx.getModelNum(), org).getId();
            Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getModelNum(), orgid, process, currency, 0L, 0L);
            if (numberLists.contains(currency)) {
                Collections.replaceAll(numberLists, currency, msg.p2);
            } else {
                rowcolLists.add(DimTypesEnum.CURRENCY.getNumber());
                numberLists.add(msg.p2);
            }
        }
    }

    /**
     * Puts each member at the index its dimension has in dims. For example, dims [Account,
     * Entity], rowCol [Entity, Account] and members [A01, X] give [X, A01]. Each rowCol entry must
     * appear in dims. The result has as many slots as there are members.
     */
    private static String[] checkMems(List<String> dims, String[] rowCol, String[] rowcolMemNum) {
        String[] newMems = new String[rowcolMemNum.length];
        for (int i = 0; i < rowCol.length; i++) {
            newMems[dims.indexOf(rowCol[i])] = rowcolMemNum[i];
        }
        return newMems;
    }

    /**
     * 已停用，调用时抛出异常
     *
     * @param msg              msg
     * @param dataCollectModel dataCollectModel
     */
    public static void excuteDataCollect(StringBuffer msg, DataCollectModel dataCollectModel) {
        // Same as the three-argument form with business rules off.
        excuteDataCollect(msg, dataCollectModel, false);
    }

    /**
     * 已停用，调用时抛出异常
     *
     * @param msg              msg
     * @param dataCollectModel dataCollectModel
     * @param excuteBizRules   excuteBizRules
     */
    public static void excuteDataCollect(StringBuffer msg, DataCollectModel dataCollectModel, boolean excuteBizRules) {
        throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
    }

    /**
     * 批量保存单据，且状态修改为已执行
     *
     * @param list ignore
     */
    public static void saveDataCollectsComplete(List<DynamicObject> list) {
        // Returns with no effect on a null or empty list. Otherwise every record is marked
        // executed before saving.
        if (list == null || list.isEmpty()) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            list.get(i).set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
        }
        // Records are split by comparing each entity type with the first record's type. Each batch
        // is saved under the type of its own first element.
        List<DynamicObject> updateList = new ArrayList<>();
        List<DynamicObject> newList = new ArrayList<>();
        updateList.add(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            if (list.get(0).getDynamicObjectType() != list.get(i).getDynamicObjectType()) {
                newList.add(list.get(i));
            } else {
                updateList.add(list.get(i));
            }
        }
        if (!newList.isEmpty()) {
            SaveServiceHelper.save(newList.get(0).getDataEntityType(), newList.toArray());
        }
        if (!updateList.isEmpty()) {
            SaveServiceHelper.save(updateList.get(0).getDataEntityType(), updateList.toArray());
        }
    }

    /**
     * 批量保存单据，且状态修改为执行中
     *
     * @param list ignore
     */
    public static void saveDataCollecting(List<DynamicObject> list) {
        // An empty list saves nothing. Otherwise every record is marked as executing and all are
        // saved in one batch under the first record's entity type.
        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).set("collectstatus", DataCollectRecordEnum.EXCUTING.index);
            }
            SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
        }
    }

    /**
     * 公式取数内部调用，默认报表取数 Error
     *
     * @param msg ignore
     * @param error ignore
     * @return ignore
     */
    public static DynamicObject getLog(OrgDCContext msg, String error) {
        // Builds a new, unsaved error log from the org context, tagged as a report formula log.
        // The caller decides whether and when to persist it.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", msg.getModelId());
        log.set("collecttime", TimeServiceHelper.now());
        log.set("collector", msg.getUserId());
        log.set("fy", msg.getFyId());
        log.set("period", msg.getPeriodId());
        log.set("scenario", msg.getScenarioId());
        log.set("type", DataCollectLogEnum.ERROR.index);
        // 默认是报表日志
        log.set("logtype", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType());
        subLog(error, log);
        return log;
    }

    /**
     * @param formula 公式
     * @param tmpId   模板id
     * @param orgId   orgId
     * @param cellId  cellid
     * @param modelId modelId
     * @param periodId periodId
     * @param scenarioId scenarioId
     * @param yearId yearId
     * @param error  error
     * @param dims   多余维度
     * @return ignore
     */
    public static DynamicObject getLog(String formula, Long tmpId, Long orgId, Integer cellId, Long modelId,
                                       Long periodId, Long scenarioId, Long yearId, String error, String dims) {
        // Builds an unsaved per-cell error log that records the formula, template, org, cell id
        // and extra dimensions. The collector is the current request user.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", modelId);
        log.set("collecttime", TimeServiceHelper.now());
        log.set("period", periodId);
        log.set("scenario", scenarioId);
        log.set("collector", RequestContext.get().getUserId());
        log.set("fy", yearId);
        subLog(error, log);
        log.set("datafrom", formula);
        log.set("template", tmpId);
        log.set("org", orgId);
        log.set("cellid", cellId);
        log.set("dims", dims);
        log.set("type", DataCollectLogEnum.ERROR.index);
        log.set("logtype", "0");
        return log;
    }

    /**
     * A null or empty error leaves the error field unset. The text is cut to its first 500
     * characters. Text containing "java" or "kd" is then wrapped in a localized internal-error
     * message, so the stored value can be longer than 500 characters. For example, an
     * 800-character stack trace keeps 500 characters plus the wrapper.
     */
    private static void subLog(String error, DynamicObject log) {
        if (StringUtils.isNotEmpty(error)) {
            if (error.contains("java") || error.contains("kd")) {
                log.set("error", String.format(ResManager.loadKDString("接口内部异常：%1$s。", "DataCollectServiceHelper_1", "fi-bcm-business", new Object[0]),
                        error.length() > 500 ? error.substring(0, 500) : error));
            } else {
                log.set("error", error.length() > 500 ? error.substring(0, 500) : error);
            }
        }
    }

    /**
     * 批量执行公式的日志
     *
     * @param msg ignore
     * @param error ignore
     * @return ignore
     */
    public static DynamicObject getLog(DataCollectModel msg, String error) {
        // Builds an unsaved error log for a batch run from the DataCollectModel's ids, with log
        // type "0".
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", msg.getModelid());
        log.set("collecttime", TimeServiceHelper.now());
        log.set("collector", msg.getUserId());
        log.set("fy", msg.getFyid());
        log.set("period", msg.getPeriodid());
        log.set("scenario", msg.getScenarioid());
        log.set("type", DataCollectLogEnum.ERROR.index);
        log.set("logtype", "0");
        subLog(error, log);
        return log;
    }

    /**
     * 获取报表对象
     *
     * @param dataCollectModel ignore
     * @param orgId            ignore
     * @param orgNum           ignore
     * @param tmpids           ignore
     * @return ignore
     */
    public static Map<Long, DynamicObject> getReports(DataCollectModel dataCollectModel, long orgId, String orgNum,
                                                      List<Long> tmpids) {
        // Loads every report entity for the model's year, period and scenario and the given org
        // id. It keeps only those whose currency matches the currency resolved for that report's
        // template.
        QFilter qf =
                QFilter.of("fyear=? and period=? and scene=? and entity=?", new Object[]{dataCollectModel.getFyid(),
                        dataCollectModel.getPeriodid(), dataCollectModel.getScenarioid(), orgId});
        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
                "template.id,currency,spreadjson,data,reportstatus,modifier,modifytime,reporttype", qf.toArray());
        Map<Long, DynamicObject> map = new HashMap<>(16);
        // A null load result gives an empty map.
        if (doc == null) {
            return map;
        } else {
            for (DynamicObject d : doc) {
                long tempId = d.getLong("template.id");
                String currency = null;
                // The template's own currency member is preferred. The entity member's default
                // currency is used when the template map is missing or has no currency.
                if (dataCollectModel.getIdMaps().get(tempId + "||" + orgNum)
                        != null) {
                    currency = (String) ((Map) dataCollectModel.getIdMaps()
                            .get(tempId + "||" + orgNum)).get("Currency");
                }
                if (StringUtils.isEmpty(currency)) {
                    currency = MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getCurrency();
                }
                // Reports with no currency, or a different one, are dropped. If several reports
                // share a template id, the last one loaded wins.
                if (d.getDynamicObject("currency") != null && currency != null &&
                        currency.equals(d.getDynamicObject("currency").getString(NUMBER))) {
                    map.put(d.getLong("template.id"), d);
                }
            }
        }
        return map;
    }

    /**
     * 获取报表对象
     *
     * @param ctx    ignore
     * @param orgId  ignore
     * @param orgNum ignore
     * @param tmpids ignore
     * @return ignore
     */
    public static Map<Long, DynamicObject> getReports(OrgDCContext ctx, long orgId, String orgNum, List<Long> tmpids) {
        // Same currency matching as the DataCollectModel variant, but the template currency comes
        // from the org context.
        QFilter qf =
                QFilter.of("fyear=? and period=? and scene=? and entity=?",
                        new Object[]{ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId(), orgId});
        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
                "template.id,currency,spreadjson,data,reportstatus,modifytime,modifier, reporttype", qf.toArray());
        Map<Long, DynamicObject> map = new HashMap<>();
        if (doc == null) {
            return map;
        } else {
            for (DynamicObject d : doc) {
                long tempId = d.getLong("template.id");
                String currency = null;
                // The context's currency is used only when the template has a common member map.
                // Otherwise the entity's default currency is used.
                if (ctx.getComMemMaps().get(tempId) != null) {
                    currency = ctx.getCurrency(tempId);
                }
                if (StringUtils.isEmpty(currency)) {
                    currency = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNum).getCurrency();
                }
                if (d.getDynamicObject("currency") != null && currency != null &&
                        currency.equals(d.getDynamicObject("currency").getString(NUMBER))) {
                    map.put(d.getLong("template.id"), d);
                }
            }
        }
        return map;
    }

    /**
     * 填充上下文的公共信息
     *
     * @param status ignore
     * @param _ctx   ignore
     */
    public static void fixStatusComMsg(DynamicObject status, AbstractContext _ctx) {
        // Copies the scenario, year, period and model from the context, and stamps the current
        // time and the request user as modifier.
        status.set("scenario", _ctx.getScenarioId());
        status.set("fy", _ctx.getFyId());
        status.set("period", _ctx.getPeriodId());
        status.set("model", _ctx.getModelId());
        status.set("modifydate", TimeServiceHelper.now());
        status.set("modifier", RequestContext.get().getUserId());
    }

    /**
     * 模型导入后，按模板的分组更新取数顺序的分组
     *
     * @param modelId 导入模型id
     */
    public static void updateGroupAfterModelImport(Long modelId) {
        // Reads every collect-order row of the model and looks up the current group of each row's
        // template. It then writes that group back to the order table with one batched SQL update.
        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("bcm_datacollectorder", "id,template.id,group", new QFilter[]{new QFilter("model", "=", modelId)});
        if (!dynamicObjects.isEmpty()) {
            List<Object[]> paramList = new ArrayList<>(16);
            // If a template id comes back more than once, the first group is kept.
            Map<Long, Long> newGroupMap = QueryServiceHelper.query("bcm_templateentity", "id,group",
                    new QFilter[]{new QFilter("id", "in", dynamicObjects.stream().map(e -> e.getLong("template.id")).collect(Collectors.toSet()))}).stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("group"), (v1, v2) -> v1));
            dynamicObjects.forEach(d -> {
                Long group = newGroupMap.getOrDefault(d.getLong("template.id"), 0L);
                // Rows whose template is not found or has group 0 are left unchanged. For example,
                // an order row with id 5 whose template is in group 30 gives the parameters (30,
                // 5).
                if (group != 0L) {
                    paramList.add(new Object[]{group, d.getLong("id")});
                }
            });
            if (!paramList.isEmpty()) {
                String updateSql = "update t_bcm_datacollectorder set fgroup  = ?  where fid = ?";
                DB.executeBatch(DBRoute.of("bcm"), updateSql, paramList);
                paramList.clear();
            }
        }
    }
}
