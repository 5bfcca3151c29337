/*
 * Recalculates equity holding relations for one model, scenario, year and period, and writes them
 * to bcm_invrelation. calcShareHolding runs four steps in a fixed order, all sharing one
 * HoldingCalcContext. initShareHoldingRelation loads the case's latest share relations, and
 * initHolderNode registers each holding unit with its child companies. doCalcHolding walks each
 * holder's share graph and records every path with its multiplied scale. outputRelaHolding passes
 * those paths through five AbstractRelaSort subclasses to build direct, indirect, multi, minimum
 * and same-level records, then saveRecord merges manual values from stored rows, assigns sequence
 * numbers and replaces the stored rows in one transaction.
 */
package kd.fi.bcm.business.invest.shareholder;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.invest.model.OrgPriorityComparer;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext;
import kd.fi.bcm.business.invest.shareholder.model.ShareNode;
import kd.fi.bcm.business.invest.shareholder.model.ShareRelaNode;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ShareHoldingCalcService {

    private WatchLogger log = BcmLogFactory.getWatchLogInstance(ShareHoldingCalcService.class);
    /**
     * Shared state for every step and for the sort classes: share nodes, relations, holders, walk
     * paths, outside companies and the recalculation log.
     */
    private HoldingCalcContext ctx;
    /**
     * Records built by buildRecord for every holder in one run; saveRecord merges and saves them
     * together.
     */
    private DynamicObjectCollection coll = new DynamicObjectCollection();

    /**
     * The value 1 makes saveRecord ignore stored manual values and deleted marks. Any other value,
     * 3 by default, carries them into the new records and keeps untouched manual or deleted rows.
     */
    private int reCalcType = 3;
    /**
     * Both bounds are in the units the relation table stores scales in, and are used by
     * isBetween00And50.
     */
    private static final BigDecimal Zero = new BigDecimal("0.0");
    private static final BigDecimal FiveTy = new BigDecimal("50.0");


    /**
     * Unit ids as strings. Null means every holding unit is output and cleared. Otherwise output,
     * deletion and full-descendant scans are limited to these units.
     */
    private List<String> orgUnitIdLists;
    /**
     * Maps a built record's id key (packKey) to the same relation written with numbers, the form
     * queryInvRelation keys stored rows by. Refilled on each outputRelaHolding.
     */
    private HashMap<String, String> dynmic2Key;
    /**
     * Decimal places used by handleScale. The field is static, so the last value set through any
     * instance is the one every handleScale call uses.
     */
    private static int accuracy;

    private Long caseId;
    /**
     * Holding unit id to share case id. Units mapped to a case other than caseId are left out of
     * output and logging.
     */
    private Map<Long, Long> orgToCaseMap;

    public Long getCaseId() {
        return caseId;
    }

    public ShareHoldingCalcService setLogDetailMsg(boolean logDetailMsg){
        ctx.setLogDetailMsg(logDetailMsg);
        return this;
    }

    /**
     * caseId is kept both here and in the context. It is the SQL parameter for loading relations
     * and is stamped on every built record as sharecase.
     */
    public ShareHoldingCalcService setCaseId(Long caseId) {
        this.caseId = caseId;
        ctx.setCaseId(caseId);
        return this;
    }

    public ShareHoldingCalcService(long modelId, long scenarioId, long fyId, long periodId) {
        ctx = new HoldingCalcContext(modelId, scenarioId, fyId, periodId);
    }

    public ShareHoldingCalcService(HoldingCalcContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Same as the four-id constructor, but also records the org unit number in the context.
     */
    public ShareHoldingCalcService(long modelId, long scenarioId, long fyId, long periodId,String orgUnitNumber) {
        ctx = new HoldingCalcContext(modelId, scenarioId, fyId, periodId);
        ctx.setOrgUnitNumber(orgUnitNumber);
    }

    public ShareHoldingCalcService setCalcRange(int range) {
        return this;
    }

    public ShareHoldingCalcService setAccuracy(int accuracy) {
        ShareHoldingCalcService.accuracy = accuracy;
        return this;
    }

    public ShareHoldingCalcService setOrgUnitIdLists(List<String> orgUnitIdLists) {
        this.orgUnitIdLists = orgUnitIdLists;
        return this;
    }

    public ShareHoldingCalcService setCalcType(int type) {
        this.reCalcType = type;
        return this;
    }

    /**
     * Loading relations must come before initHolderNode so holder companies can be flagged on
     * share nodes, and paths must exist before output classifies them. A null plugin makes an
     * empty holder list throw instead of showing a tip.
     */
    public void calcShareHolding(AbstractFormPlugin plugin) {
        initShareHoldingRelation();
        initHolderNode(plugin);
        // Timing for the metric starts after loading, so it covers only the walk, the
        // classification and the save.
        long start = System.currentTimeMillis();
        doCalcHolding();
        outputRelaHolding();
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.SHAREHOLDING,
                ImmutableMap.of("model", ctx.getModelNum(), "sceneId", ctx.getScenariodNum(), "year", ctx.getFyNum(), "PERIOD",
                        ctx.getPeriodNum(), "orgUnitIdLists", orgUnitIdLists + ""),
                System.currentTimeMillis() - start);
    }

    private void outputRelaHolding() {
        dynmic2Key = new HashMap<>();
        // Every sort sees all paths in the context, not only the current holder's, and each sort's
        // filter decides which ones belong to the holder.
        Set<HoldingCalcContext.WalkPath> allWalkPath = ctx.getAllWalkPath();
        if (null == orgUnitIdLists) {
            ctx.getHolderList().forEach(holder -> {
                mergerRelaHolding(holder, allWalkPath);
            });
        } else {
            ctx.getHolderList().forEach(holder -> {
                // A listed unit is output only when its case in orgToCaseMap equals caseId, so
                // both must be set whenever a unit list is given.
                Optional<String> hasHold = orgUnitIdLists.stream().filter(f -> f.equals(String.valueOf(holder.getUnitId())) && caseId.equals(orgToCaseMap.get(LongUtil.toLong(f)))).findFirst();
                if (hasHold.isPresent()) {
                    mergerRelaHolding(holder, allWalkPath);
                }
            });
        }
        // saveRecord runs even when no holder qualified, so the period's rows for the selected
        // units are still cleared.
        saveRecord();
    }


    /**
     * 保存重算数据
     */
    private void saveRecord() {
        // Steps: load stored rows by number key and number their sequences per group. Merge each
        // new record with its stored counterpart and log. Give the remaining new records
        // sequences. Pick stored rows to keep, then delete and save inside one transaction.
        List<Long> reserveDatas=new ArrayList<Long>(2);
        Map<String, DynamicObject> kvMap = queryInvRelation();
        Map<String, List<DynamicObject>> dbDySort=new HashMap<>(16);
        // Merging and sequencing run only when records were built. The deletion below runs
        // regardless, so an empty result still clears types 1 to 5 for the period, except reserved
        // rows.
        if (!coll.isEmpty()) {
            // Groups stored, undeleted rows by type and org unit number, and numbers rows whose
            // sequence is 0. The first row of a new group gets 1; a later one gets the group size
            // plus one. For example, a group already holding a row with 3 gives a following 0 row
            // the value 2. Only the loaded objects change here; they feed the sequence lookup
            // below.
            kvMap.forEach((k,v1)->{
                if(v1.getBoolean("isdelete")){
                    return;
                }
                String key = v1.getString("invrelatype")+"->"+v1.getString("orgunit.number");
                if(dbDySort.containsKey(key)){
                    List<DynamicObject> dys = dbDySort.get(key);
                    Integer relaseq = (Integer) v1.get("relaseq");
                    if(relaseq.intValue()==0){
                        v1.set("relaseq",dys.size()+1);
                    }
                    dys.add(v1);
                    dbDySort.put(key,dys);
                }else{
                    List<DynamicObject> dys =  new ArrayList<>(16);
                    Integer relaseq = (Integer) v1.get("relaseq");
                    if(relaseq.intValue()==0){
                        v1.set("relaseq",1);
                    }
                    dys.add(v1);
                    dbDySort.put(key,dys);
                }
            });
            ctx.beginWriteLog();
            Map<String, Integer> maxseqMap=new HashMap<>(16);
            coll.forEach(c -> {

                String type = c.getString("invrelatype");
                String key = packKey(c);
                // Removing the match leaves kvMap holding only stored rows with no new
                // counterpart, which the reserve step below inspects.
                DynamicObject v1 = kvMap.remove(dynmic2Key.get(key));

                // An investee id of 0 only writes an operation log entry; the record is still
                // processed and saved.
                if(c.getLong("investeecompany")==0){
                    OperationLogUtil.writeOperationLog(ResManager.loadKDString("股权重算", "ShareHoldingCalcService_1", "fi-bcm-business", new Object[0]),
                            String.format(ResManager.loadKDString("数据异常：%1$s。", "ShareHoldingCalcService_2", "fi-bcm-business", new Object[0]),
                            c.getLong("model")),  c.getLong("model"),"bcm_recalculateform");
                }

                // oldValue is the fresh calculated confirm scale. newValue stays null unless a
                // manual value is carried over; both go to the multi-relation log.
                BigDecimal oldValue = c.getBigDecimal("confirmscale");
                BigDecimal newValue = null;
                if (v1 != null) {
                    // With reCalcType 1, nothing but the sequence and the effect templates is
                    // taken from the stored row.
                    if (reCalcType != 1) {
                        c.set("isdelete", v1.get("isdelete"));
                        // A stored deleted mark stays deleted in the new record unless the stored
                        // row was manually modified, in which case the new record is saved as
                        // undeleted.
                        if(v1.getBoolean("isdelete")){
                            if(v1.getBoolean("ismodified")){
                                c.set("isdelete","0");
                            }else{
                                c.set("isdelete","1");
                            }
                        }else{
                            BigDecimal minconfirmscale = v1.getBigDecimal("minconfirmscale");
                            BigDecimal confirmScale = v1.getBigDecimal("confirmscale");
                            BigDecimal equvscale = v1.getBigDecimal("equvscale");
                            // Manual values win over the fresh result: when checkModify flags the
                            // stored row, its confirm scale, minimum scale and modified flag
                            // replace the calculated ones.
                            if(checkModify(v1)){
                                newValue = confirmScale;
                                c.set("confirmscale", confirmScale);
                                c.set("minconfirmscale", minconfirmscale);
                                c.set("ismodified", v1.get("ismodified"));
                            }

                            // Direct relations also keep the stored rule flag and confirmation
                            // state, so a user's confirmation survives recalculation.
                            switch (InvRelaTypeEnum.valueof(type)) {
                                case DirectRelaType:
                                    c.set("isusedinvrule", v1.get("isusedinvrule"));
                                    c.set("isconfirmed", v1.get("isconfirmed"));
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    //单独处理seq
                    String vkey = v1.getString("invrelatype")+"->"+v1.getString("orgunit.number");
                    // Copies the sequence of the stored row with the same number key and tracks
                    // the highest sequence seen per group, for numbering new records at the end.
                    List<DynamicObject> vlist = dbDySort.get(vkey);
                    if(CollectionUtils.isNotEmpty(vlist)){
                        vlist.stream().forEach(dy->{
                            if(dynmic2Key.get(packKey(c)).equals(packKeyByNum(dy))){
                                int relaseq = dy.getInt("relaseq");
                                c.set("relaseq",relaseq);
                                if(maxseqMap.containsKey(vkey)){
                                    if(maxseqMap.get(vkey)<relaseq){
                                        maxseqMap.put(vkey,relaseq);
                                    }
                                }else{
                                    maxseqMap.put(vkey,relaseq);
                                }
                                // This return ends only the current lambda call, so the scan goes
                                // on over the rest of the group.
                                return;
                            }
                        });
                    }
                    // Effect templates of an undeleted stored row are copied with OrmUtils.clone
                    // into the new record, replacing its own, because the stored row is deleted
                    // before the save.
                    DynamicObjectCollection tmpls = v1.getDynamicObjectCollection("effecttemp");
                    if(!v1.getBoolean("isdelete") && tmpls!=null && tmpls.size()>0){
                        DynamicObjectCollection copnyEntries = c.getDynamicObjectCollection("effecttemp");
                        copnyEntries.clear();

                        for (DynamicObject tmpl : tmpls) {
                            DynamicObject d = (DynamicObject) OrmUtils.clone(tmpl, false, true);
                            copnyEntries.add(d);
                        }
                        c.set("effecttemp",copnyEntries);
                    }
                }

                //"重算触发持股信息日志"
                if (InvRelaTypeEnum.MultiRelaType.getType().equals(type)) {
                    // The multi-relation log needs numbers, so the org unit, shareholder and
                    // investee ids are resolved through the thread cache's member trees.
                    String orgunit = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", c.getLong("orgunit")).getNumber();
                    String shareholder =BcmThreadCache.findNodeById(ctx.getModelNum(), "InternalCompany", c.getLong("shareholder")).getNumber();
                    String investeecompany = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", c.getLong("investeecompany")).getNumber();
                    ctx.writeRelaLog(orgunit, type, shareholder + "->" + investeecompany, oldValue, newValue, c.getBoolean("isdelete"));
                }
            });
            ctx.getHolderList().forEach(holder->{
                if(orgUnitIdLists != null && !orgUnitIdLists.contains(String.valueOf(holder.getUnitId()))){
                    return;
                }
                // Holder details are logged only for units of the current case; this reads
                // orgToCaseMap whenever records were built.
                if(caseId.equals(orgToCaseMap.get(holder.getUnitId()))){
                    ctx.writeLog(holder.getUnitNum(), () -> "---------------------------------------");
                    ctx.writeLog(holder.getUnitNum(), () -> String.format(ResManager.loadKDString("优先级排序后的架构集合:%s", "ShareHoldingCalcService_12", "fi-bcm-business", new Object[0]), holder.getAllCompanyNum2LongMap()));
                    ctx.writeLog(holder.getUnitNum(), () -> String.format(ResManager.loadKDString("直接下级:%s", "ShareHoldingCalcService_13", "fi-bcm-business", new Object[0]), holder.getDirectChildren()));
                    ctx.writeLog(holder.getUnitNum(), () -> String.format(ResManager.loadKDString("直接下级明细:%s", "ShareHoldingCalcService_14", "fi-bcm-business", new Object[0]), holder.getRealDirectChildren()));
                }
            });
            ctx.endWriteLog();

            //最终再排seq
            coll.forEach(e->{
                // A new record still at sequence 0 and not deleted gets the next number in its
                // type and org unit group. The group key is the number key cut before its second
                // arrow, so '2->U01->H->A' gives '2->U01'. maxseqMap is updated each time, so two
                // such records in one group get max+1 and max+2.
                int relaseq = e.getInt("relaseq");
                if(relaseq==0){
                    if(e.getBoolean("isdelete")){
                        return;
                    }
                    String key = dynmic2Key.get(packKey(e));
                    int index1 = key.indexOf("->");
                    String seqkey = key.substring(0,key.indexOf("->",index1+1));
                    Integer maxSeq = maxseqMap.get(seqkey)==null?0:maxseqMap.get(seqkey);
                    e.set("relaseq",maxSeq.intValue()+1);
                    maxseqMap.put(seqkey,maxSeq.intValue()+1);
                }
            });
        }

        //需要保留的数据
        if(reCalcType !=1){
            for (DynamicObject v : kvMap.values()) {
                if(v.getBoolean("isdelete") || checkModify(v)){
                    reserveDatas.add(v.getLong("id"));
                }
            }
        }


        //删除数据
        try(TXHandle txHandle = TX.required()){
            try {
                QFBuilder qf = new QFBuilder("model", "=", ctx.getModelId());
                qf.add("scenario", "=", ctx.getScenarioId());
                qf.add("year", "=", ctx.getFyId());
                qf.add("period", "=", ctx.getPeriodId());
                // With reCalcType 1, the type filter is joined by OR to isdelete = 1, so deleted
                // marks in the period are removed along with the types 1 to 5.
                if(reCalcType == 1){
                    qf.add(new QFilter("invrelatype", "in", new String[] {"1","2","3","4","5"}).or("isdelete","=","1"));
                }else{
                    qf.add("invrelatype", "in", new String[] {"1","2","3","4","5"});
                }

                if(!reserveDatas.isEmpty()){
                    qf.add("id", "not in",reserveDatas);
                }
                if (null != orgUnitIdLists) {
                    // Rows of units outside the list are untouched, matching the holders that
                    // outputRelaHolding skipped.
                    qf.add("orgunit", "in", LongUtil.toLongList(orgUnitIdLists));
                }
                DeleteServiceHelper.delete("bcm_invrelation", qf.toArray());

                if (!coll.isEmpty()) {
                    SaveServiceHelper.save(coll.toArray(new DynamicObject[0]));
                }
            }catch (Exception ex){
                txHandle.markRollback();
                throw ex;
            }
        }
    }


    /**
     * 手工调整过的或者权计算不等的属于手工调整数据
     */
    public  static boolean checkModify(DynamicObject v) {

        // A row counts as manual when its modified flag is set or when its calculated scale
        // differs from the scale it is compared with. Rows of type above 3 compare
        // minconfirmscale, the others confirmscale. For example, a type 4 row with equvscale 20
        // and minconfirmscale 15 is manual even with ismodified false.
        BigDecimal equvscale = v.getBigDecimal("equvscale");
        BigDecimal confirmScale =v.getInt("invrelatype") > 3 ?v.getBigDecimal("minconfirmscale") : v.getBigDecimal("confirmscale");

        return v.getBoolean("ismodified")  ||   equvscale.compareTo(confirmScale) !=0 ;
    }

    /**
     * This key is built from ids, while packKeyByNum builds the key for the same relation from
     * numbers; dynmic2Key links the two.
     */
    private String packKey(DynamicObject dyna) {
        return dyna.getString("invrelatype")+"->"+dyna.getString("orgunit")+"->"+dyna.getString("shareholder")+"->"+dyna.getString("investeecompany");
    }

    private String packKeyByNum(DynamicObject dyna) {
        return dyna.getString("invrelatype")+"->"+dyna.getString("orgunit.number")+"->"+dyna.getString("shareholder.number")+"->"+dyna.getString("investeecompany.number");
    }

    private void saveChangeStatus() {
        // Clears the period's status rows with plain SQL, then writes one new row with status 1
        // and the period's start and end dates. The four positional parameters follow the order of
        // the WHERE clause.
        StringBuilder sql = new StringBuilder("delete  from T_BCM_InvChangeStatus ");
        sql.append("WHERE FModelId =? and fscenarioid = ? and ffyid = ? and fperiodid = ? ");

        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":FModelId", java.sql.Types.BIGINT, ctx.getModelId()),
                new SqlParameter(":fscenarioid", java.sql.Types.BIGINT, ctx.getScenarioId()),
                new SqlParameter(":ffyid", java.sql.Types.BIGINT, ctx.getFyId()),
                new SqlParameter(":fperiodid", java.sql.Types.BIGINT, ctx.getPeriodId())
        };
        DB.execute(BCMConstant.DBROUTE, sql.toString(), params);
        ORM orm = ORM.create();
        DynamicObject dyna = orm.newDynamicObject("bcm_invchangestatus");
        Date[] from2End = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
        dyna.set("id", GlobalIdUtil.genGlobalLongId());
        dyna.set("modelid", ctx.getModelId());
        dyna.set("scenarioid", ctx.getScenarioId());
        dyna.set("fyid", ctx.getFyId());
        dyna.set("periodid", ctx.getPeriodId());
        dyna.set("starttime", from2End[0]);
        dyna.set("endtime", from2End[1]);
        dyna.set("status", "1");
        BusinessDataWriter.save(dyna.getDataEntityType(), new Object[] {dyna});
    }
    private Map<String, DynamicObject> queryInvRelation() {
        //存在的股权表数据
        Map<String,DynamicObject> kvMap=new HashMap<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model","=",ctx.getModelId());
        qf.add("scenario","=",ctx.getScenarioId());
        qf.add("year","=",ctx.getFyId());
        qf.add("period","=",ctx.getPeriodId());

        // loadFromCache returns full objects, which saveRecord needs for setting sequences and
        // copying effect templates. Rows of type above 5 are skipped. Rows sharing a number key
        // overwrite each other, so only the last one read is kept.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bcm_invrelation", qf.toArray());
        for (DynamicObject dyna :objectDynamicObjectMap.values()) {
            if(dyna.getInt("invrelatype") >5){
                continue;
            }
            kvMap.put(packKeyByNum(dyna),dyna);
        }
        return kvMap;
    }

    private void mergerRelaHolding(HoldingCalcContext.UnitHolderRelaInfo holder, Set<HoldingCalcContext.WalkPath> allWalkPath) {

        // Fresh sort instances per holder keep each holder's maps apart. The list order only sets
        // the order in which the records are built.
        List<AbstractRelaSort> sortChain = new ArrayList<>(2);
        AbstractRelaSort directRelaSort = new DirecteRelaSort(ctx);
        CrossingOrgMinShareHolderRelaSort crossingOrgMinShareHolderRelaSort = new CrossingOrgMinShareHolderRelaSort(ctx);
        sortChain.add(directRelaSort);
        sortChain.add(new InDirectionRelaSort(ctx));
        sortChain.add(new MultiRelaSort(ctx));
        sortChain.add(crossingOrgMinShareHolderRelaSort);
        sortChain.add(new SameLevelRelaSort(ctx));
        allWalkPath.forEach(walk -> {
            sortChain.forEach(sort -> {
                sort.sortFilter(holder, walk);
            });
        });
        // Runs after all paths are filtered because it reads the direct sort's finished map.
        crossingOrgMinShareHolderRelaSort.handelSprecialInvPath(holder, directRelaSort);
        // Each sort's map becomes one record per key, typed by that sort.
        sortChain.forEach(sort -> {
            buildRecord(sort, holder);
        });

    }

    private void buildRecord(AbstractRelaSort sort, HoldingCalcContext.UnitHolderRelaInfo holder) {

        ORM orm = ORM.create();
        // Keys are 'holding company->investee' numbers; values are summed or copied fractional
        // scales.
        sort.relaHoldScacleMap.forEach((key, value) -> {
            DynamicObject dyna = orm.newDynamicObject("bcm_invrelation");
            buildCommonPart(dyna, holder);
            String[] splits = key.split("->");
            dyna.set("invrelatype", sort.getSortType().getType());
            dyna.set("shareholder", ctx.getHoldCompNum2IdMap().get(splits[0]));

            Long invteeCompId = 0L;
            // Direct investees resolve through the context's investee map; the other types resolve
            // only among companies in the holder's scope, so an investee outside that scope is
            // dropped below.
            if(InvRelaTypeEnum.DirectRelaType.getType().equals(sort.getSortType().getType())){
                invteeCompId = ctx.getInvteeCompNum2IdMap().get(splits[1]);
            }else{
                invteeCompId = holder.getAllCompanyNum2IdMap().get(splits[1]);
            }
            if (!LongUtil.isvalidLong(invteeCompId)) {
                return;
            }
            dyna.set("investeecompany", invteeCompId);
            dyna.set("equvscale", handleScale(value));
            dyna.set("sharecase", caseId);
            switch (sort.getSortType()) {
                case MultiRelaType:
                case INDirectRelaType:
                    // The minimum scale is 1 minus the raw fraction before scaling, so 0.6 gives
                    // 0.4 before handleScale. A zero scale stays zero instead of becoming 1.
                    dyna.set("confirmscale", dyna.get("equvscale"));
                    //最小权等于1减最大权
                    dyna.set("minconfirmscale", handleScale(BigDecimal.ZERO.equals(value) ? BigDecimal.ZERO : BigDecimal.ONE.subtract(value)));
                    break;
                case DirectRelaType:
                    // The stored relation supplies the rule flag; a relation missing from the map
                    // counts as flag 0.
                    ShareRelaNode shareRelaNode = ctx.getRelaMap().get(key);
                    dyna.set("confirmscale", dyna.get("equvscale"));
                    dyna.set("minconfirmscale", handleScale(BigDecimal.ONE.subtract(value)));

                    BigDecimal tmp = dyna.getBigDecimal("equvscale");
                    String isusedinvrule = shareRelaNode == null ? "0" :shareRelaNode.getIsusedinvrule();
                    // Flag 1 forces the rule on and leaves it unconfirmed, and flag 2 forces it
                    // off. Otherwise the rule applies when the scaled share lies between 0 and 50
                    // inclusive, so 50.00 applies and 50.01 does not.
                    if ("1".equals(isusedinvrule)) {
                        dyna.set("isusedinvrule", "1");
                        dyna.set("isconfirmed", "0");
                    } else if ("2".equals(isusedinvrule)) {
                        dyna.set("isusedinvrule", "0");
                    } else if (isBetween00And50(tmp)) {
                        dyna.set("isusedinvrule", "1");
                        dyna.set("isconfirmed", "0");
                    } else {
                        dyna.set("isusedinvrule", "0");
                    }

                    break;
                // Minimum and same-level records fill only minconfirmscale, which is why
                // checkModify compares that field for higher types.
                case MinRelaType:
                case SameLevelRelaType:
                    dyna.set("minconfirmscale", dyna.get("equvscale"));
                    break;
                default:
                    break;
            }
            // A shareholder number with no id drops the record after it was built, so neither coll
            // nor dynmic2Key sees it.
            if (ctx.getHoldCompNum2IdMap().get(splits[0]) != null) {
                coll.add(dyna);
                dynmic2Key.put(packKey(dyna), sort.getSortType().getType()+"->"+holder.getUnitNum()+"->"+splits[0]+"->"+splits[1]);
            }

        });
 }

    private static boolean isBetween00And50(BigDecimal tmp) {
        // Inclusive at both ends; null and negative values give false.
        return tmp!=null && tmp.compareTo(Zero)>=0&&tmp.compareTo(FiveTy)<=0;
    }

    private static BigDecimal handleScale(BigDecimal tmp) {
        // Undoes the division by the same constant in initShareHoldingRelation, returning the
        // table's units, then rounds half up to accuracy places. For example, with accuracy 2, a
        // stored 33.333 read back as a fraction becomes 33.33.
        tmp = tmp.multiply(BCMConstant.Hundred);
        return tmp.setScale(accuracy, RoundingMode.HALF_UP);
    }

    private void buildCommonPart(DynamicObject dyna, HoldingCalcContext.UnitHolderRelaInfo holder) {
        // Every record gets the period keys and the holder's unit, and the current user and time
        // as both creator and modifier.
        dyna.set("model", ctx.getModelId());
        dyna.set("scenario", ctx.getScenarioId());
        dyna.set("year", ctx.getFyId());
        dyna.set("period", ctx.getPeriodId());
        dyna.set("orgunit", holder.getUnitId());
        dyna.set("creator", RequestContext.get().getUserId());
        dyna.set("createtime", TimeServiceHelper.now());
        dyna.set("modifier", RequestContext.get().getUserId());
        dyna.set("modifytime", TimeServiceHelper.now());
    }

    private void doCalcHolding() {
        ctx.getHolderList().forEach(holder -> {
            // A holder whose company has no share node has no relations loaded, so it gets no
            // paths and no records.
            ShareNode calcNode = ctx.getShareNodes().get(holder.getHolderNumber());
            if (calcNode != null) {
                calcEquvScale(holder, calcNode);
            }
        });

    }
    private void calcEquvScale(HoldingCalcContext.UnitHolderRelaInfo holder, ShareNode calcNode) {
        // The root call records no path for the holder's own node; recursion starts with the scale
        // BCMConstant.One.
        walkShareNode(holder, calcNode, calcNode.packNode(), BCMConstant.One, true ,false);
    }
    /**
     *
     * @return 行键为组织编码，列键为持股方->被投资方
     */
    public Table<String, String, Object> getHolderWalkPaths() {

        // Groups each holder's paths by unit number, then by first and last company joined with an
        // arrow. Several paths between the same pair share one list, for example H->A and H->B->A
        // both under H->A.
        Table<String, String, Object> walkPathTable = HashBasedTable.create();
        ctx.getHolderList().stream().forEach((holder) -> {
            holder.getWalkPath().stream().forEach((walkPath) -> {
                String[] orgNodes = walkPath.getPath().split("->");
                String holdCompany = orgNodes[0];
                String investeeCompany = orgNodes[orgNodes.length - 1];
                String investTar = holdCompany + "->" + investeeCompany;
                // 如果是空则添加列表,有则获取列表
                List<HoldingCalcContext.WalkPath> walkPathList = (List<HoldingCalcContext.WalkPath>) walkPathTable.get(holder.getUnitNum(), investTar);
                if (Objects.isNull(walkPathList)) {
                    walkPathList = new ArrayList<>(16);

                }
                walkPathList.add(walkPath);
                walkPathTable.put(holder.getUnitNum(), investTar, walkPathList);
            });
        });


        return walkPathTable;
    }

    /**
     * Depth-first walk from a holder's node. Each step multiplies the running scale by the edge's
     * fraction, so H to A at 0.6 then A to B at 0.5 records H->A at 0.6 and H->A->B at 0.3.
     */
    private void walkShareNode(HoldingCalcContext.UnitHolderRelaInfo holder, ShareNode parentNode, String preWalkPath, BigDecimal preScale, boolean isRoot, boolean isCyclePath) {

        // Every non-root call records the path that reached it. A cyclic path is recorded and
        // flagged, but never extended, which stops infinite recursion.
        if (!isRoot ) {
            //记录当前路径，循环路径不再递归
            holder.addWalkPath(preWalkPath, preScale, isCyclePath);
            if (isCyclePath) {
                return;
            }
        }
        parentNode.getInvChildren().forEach(c -> {
            // A child whose packed node already appears on the path closes a cycle.
            boolean isCycle = isContains(preWalkPath, c.packNode());
            // The relation map is keyed by 'parent number->child number' and must contain every
            // edge that getInvChildren returns.
            BigDecimal currScale = preScale.multiply(ctx.getRelaMap().get(parentNode.getNumber() + "->" + c.getNumber()).getScale());
            // Below the root, each edge is also recorded once per holder as its own two-node path
            // with the edge's scale. The cachePath set stops repeats, so in the example above A->B
            // is added at 0.5.
            if (!isRoot && isNeedAddWalkPath(holder, parentNode, c) && holder.getCachePath().add(showLinkPath(parentNode.packNode(), c))) {
                holder.addWalkPath(showLinkPath(parentNode.packNode(), c), ctx.getRelaMap().get(parentNode.getNumber() + "->" + c.getNumber()).getScale(), false);
            }
            walkShareNode(holder, c, showLinkPath(preWalkPath, c), currScale, false, isCycle);
        });
    }

    /**
     * With the model parameter off, every edge qualifies. With it on, only edges whose parent or
     * child is a direct child of the holder unit qualify.
     */
    private boolean isNeedAddWalkPath(HoldingCalcContext.UnitHolderRelaInfo holder, ShareNode shareNode, ShareNode investNode) {
        return (!ConfigServiceHelper.getBoolParam(ctx.getModelId(), "isInvestPoolCheckDirectEntity") || holder.getDirectChildren().contains(shareNode.getNumber()) || holder.getDirectChildren().contains(investNode.getNumber()));
    }

    private boolean isContains(String preWalkPath, String path) {
        // Matches whole segments only, so 'AB' in a path does not match 'A'.
        String[] paths = preWalkPath.split("->");
        return Arrays.asList(paths).contains(path);
    }

    private String showLinkPath(String preWalkPath, ShareNode currNode) {
        return preWalkPath + "->" + currNode.packNode();
    }


    private void initHolderNode(AbstractFormPlugin plugin) {
        // Without share nodes there is nothing to walk, so units are not loaded at all.
        if (ctx.getShareNodes().isEmpty()) {
            return;
        }
        // Reads every entity member of the model that has a holding company set, excluding shared
        // storage members, along with its long number and consolidation scheme.
        try(
            DataSet dataSet = QueryServiceHelper.queryDataSet(ShareHoldingCalcService.class.getName(), "bcm_entitymembertree",
                "number,id,longnumber,ctrlorg.number hnumber,cslscheme.id", new QFilter[]{new QFilter("model", "=", ctx.getModelId()),
                new QFilter("ctrlorg", "!=", 0L), new QFilter("ctrlorg", "is not null", null),new QFilter("storagetype","!=", StorageTypeEnum.SHARE.getOIndex())}, null)){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                HoldingCalcContext.UnitHolderRelaInfo info = ctx.addUnitAndHolderRela(row.getLong("id"), row.getString("number"), row.getString("hnumber"));
                info.setUnitLongNum(row.getString("longnumber"));
                info.setCslscheme(row.getLong("cslscheme.id"));
                // Marks the holding company's share node, if it has one, as a holder.
                ctx.getShareNodes().computeIfPresent(row.getString("hnumber"), (k, oldval) -> {
                    oldval.setHolder(true);
                    return oldval;
                });

                //统计有持股的组织
                ctx.getHoldMapInvestee().put(row.getString("number"), row.getString("hnumber"));
            }
        } catch (Exception ex) {
            log.error("initHolderNode error -->" + ThrowableHelper.toString(ex));
            throw new KDBizException(ex.toString());
        }

        // An empty holder list stops the run: with a form it shows a tip and returns, otherwise it
        // throws.
        if (ctx.getHolderList().isEmpty()) {

            if (plugin != null) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请设置控股公司。", "ShareHoldingCalcService_0", "fi-bcm-business", new Object[0]), 5000);
                return;
            } else {
                throw new KDBizException(ResManager.loadKDString("请设置控股公司。", "ShareHoldingCalcService_0", "fi-bcm-business", new Object[0]));
            }
        }
        // One comparer is reused and reset per holder. It decides which child orgs are effective
        // and of highest priority, and it lists the companies in scope.
        OrgPriorityComparer orgPriorityComparer =new OrgPriorityComparer();
        ctx.getHolderList().forEach(h -> {

            IDNumberTreeNode unitHolderNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", h.getUnitId());
            orgPriorityComparer.reset(ctx.getModelId(),ctx.getScenarioId(),ctx.getFyId(),ctx.getPeriodId(),unitHolderNode);
            // Units being recalculated scan all descendants and fill allChildren; other units scan
            // only direct children, which is enough for their direct-children sets.
            boolean isCurCalOrgNode = (orgUnitIdLists == null || orgUnitIdLists.contains(Long.toString(h.getUnitId())));
                for (IDNumberTreeNode childNode : isCurCalOrgNode ? unitHolderNode.getAllChildren() : unitHolderNode.getChildren()) {
                    String childNum = childNode.getNumber();
                    // Orgs that the comparer finds not effective for the period are skipped
                    // entirely.
                    if(!orgPriorityComparer.isEffectiveOrg(childNode.getId())){
                        continue;
                    }
                    if(isCurCalOrgNode){
                        h.getAllChildren().add(childNum);
                    }
                    // Only immediate children of highest priority become direct children, so a
                    // company appearing under several parents is counted once.
                    if (childNode.getParent() == unitHolderNode && orgPriorityComparer.isHighestPriorityOrg(childNum,childNode.getId())) {
                        //如果是持股公司
                        if(ctx.getHoldMapInvestee().containsKey(childNum)){
                            h.getDirectChildren().add(ctx.getHoldMapInvestee().get(childNum));
                          continue;
                        }
                        h.getRealDirectChildren().add(childNum);
                        h.getDirectChildren().add(childNum);
                    }
                }
                if(isCurCalOrgNode){
                    h.getAllChildren().add(h.getHolderNumber());
                }
            // The holder's own company belongs to all three sets, so paths starting at it pass the
            // children checks in the sorts.
            h.getAllChildren().add(h.getHolderNumber());
            h.getRealDirectChildren().add(h.getHolderNumber());
            h.getDirectChildren().add(h.getHolderNumber());

            // The comparer's org numbers fill the holder's number-to-id and number-to-long-number
            // maps, which decide scope in buildRecord and in the sorts.
            orgPriorityComparer.forEach((orgNum, node) -> {
                h.getAllCompanyNum2IdMap().put(orgNum,node.getId());
                h.getAllCompanyNum2LongMap().put(orgNum,node.getLongNumber());
            });
        });
        // Runs last because it reads the company maps built while relations were loaded.
        sortOrgByCsScheme();
    }


    /**
     * 构建一个用于快速查询相同合并类型组织的缓存
     */
    private void sortOrgByCsScheme() {
        // Groups every holding and investee company number by consolidation scheme id, for scheme
        // checks in isExistCrossingOrgPath.
        Set<String> numbers=new HashSet<>();
        numbers.addAll(ctx.getHoldCompNum2IdMap().keySet());
        numbers.addAll(ctx.getInvteeCompNum2IdMap().keySet());

        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number", "in", numbers));
        qf.add(new QFilter("model", "=", ctx.getModelId()));
        QueryServiceHelper.query("bcm_entitymembertree","cslscheme.id,number",qf.toArray()).forEach(dyna->{
            ctx.getScheme2OrgNums().put(dyna.getLong("cslscheme.id"),dyna.getString("number"));
        });
    }

    /**
     * For each holder and investee pair, selects the row with the latest invest date on or before
     * the period end within the case. Two rows on that same date would both be returned.
     */
    private void initShareHoldingRelation() {
        //按model、caseid取投资日期不晚于期末的最新股权数据
        StringBuilder sql = new StringBuilder("select fisusedinvrule,r.fsharecaseid caseId,h.fnumber hnumber,h.fid hid,inv.fnumber invnumber,inv.fid invid,r.FShareScale scale,r.fisout isout from T_BCM_INVSHARERELA r ");
        sql.append("JOIN t_bcm_structofICEntity h ON h.FId = r.FShareHolderId ")
                .append("JOIN t_bcm_structofEnt inv ON inv.FId = r.FInvesteeCompanyId ")
                .append("JOIN (SELECT FShareHolderId,FInvesteeCompanyId,max(FInvestDate) FInvestDate from T_BCM_INVSHARERELA where FModelId =?  and FInvestDate <= ? and fsharecaseid = ?")
                .append("Group By FShareHolderId,FInvesteeCompanyId) t ON r.FShareHolderId = t.FShareHolderId and r.FInvesteeCompanyId = t.FInvesteeCompanyId and r.FInvestDate = t.FInvestDate ")
                .append("where fsharecaseid = ? ");
        Date[] dates = PeriodUtils.calcStartAndEndDate(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId());
        // Parameters are positional: model and date for the subquery, then the case id twice, for
        // the subquery and for the outer filter.
        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter(":FModelId", java.sql.Types.BIGINT, ctx.getModelId()),
                new SqlParameter(":FInvestDate", java.sql.Types.DATE, new java.sql.Date(dates[1].getTime())),
                new SqlParameter(":fsharecaseid", java.sql.Types.BIGINT, caseId),
                new SqlParameter(":fsharecaseid", java.sql.Types.BIGINT, caseId)
        };


        VersionParam param = AdjustOperationHelper.createVersionParam(ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId());
        // When this model parameter is on, outside status comes from matching the holder against
        // the IC item range of the version, not from the stored flag.
        boolean isRealTimeJudgOutRela = ConfigServiceHelper.getBoolParam(ctx.getModelId(), "isRealTimeJudgOutRela");
        Set<String> inSideCompSet =new HashSet<>();
        DB.query(BCMConstant.DBROUTE, sql.toString(), params, ( rs) -> {
            boolean isOut = false;
            while (rs.next()) {
                BigDecimal scale  = rs.getBigDecimal("scale");
                // Zero-scale relations are skipped before any state is touched, so they create no
                // nodes and no outside marks.
                if(scale.compareTo(BigDecimal.ZERO) ==0){
                    continue;
                }

                String hnumber = rs.getString("hnumber");
                String invnumber = rs.getString("invnumber");
                long hid = rs.getLong("hid");
                long invId = rs.getLong("invid");
                isOut = !rs.getBoolean("isout");

                if(isRealTimeJudgOutRela){
                    isOut = !AdjustOperationHelper.isMatchIcItem(param, "ICEntity", hnumber);
                }
                if(isOut){
                    ctx.getOutSideCompSet().add(hnumber);
                }else{
                    inSideCompSet.add(hnumber);
                }

                ShareRelaNode share = new ShareRelaNode();
                // The stored value is divided into a fraction here; handleScale multiplies by the
                // same constant when writing results.
                share.setScale(rs.getBigDecimal("scale").divide(BCMConstant.Hundred));
                share.setIsusedinvrule(rs.getString("fisusedinvrule"));
                ctx.addShareRela(hnumber, hid, invnumber, invId, share,isOut);

            }
            return ctx;
        });
        // A company marked inside by any of its rows is taken off the outside set, so it stays
        // outside only when every non-zero row marks it outside.
        if(!CollectionUtil.isEmpty(ctx.getOutSideCompSet())){
            ctx.getOutSideCompSet().removeAll(inSideCompSet);
        }
        inSideCompSet.clear();

    }

    public ShareHoldingCalcService setOrgToCaseMap(Map<Long, Long> orgToCaseMap) {
        this.orgToCaseMap = orgToCaseMap;
        return this;
    }

    /**
     * Each subclass gets every walk path for one holder and collects qualifying relations in
     * relaHoldScacleMap, keyed 'holding company->investee'. buildRecord then writes that map under
     * the subclass's relation type.
     */
    protected static abstract class AbstractRelaSort {
        protected Map<String, BigDecimal> relaHoldScacleMap = new HashMap<>();
        protected HoldingCalcContext _ctx;

        protected AbstractRelaSort(HoldingCalcContext ctx) {
            _ctx = ctx;
        }

        protected String[] splitPath(HoldingCalcContext.WalkPath path) {
            return path.getPath().split("->");
        }


        protected String packKey(String k1, String k2) {
            return k1 + "->" + k2;
        }

        protected String[] splitKey(String key) {
            return key.split("->");
        }

        protected boolean isOutsideCompany(String company) {
           return _ctx.getOutSideCompSet().contains(company);
        }

        protected abstract void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath);

        abstract InvRelaTypeEnum getSortType();

        @Override
        public String toString() {
            return String.format("sort type:%s,value:%s", this.getSortType(), JSONObject.toJSON(relaHoldScacleMap));
        }


        /**
         * Returns -1 when any node is outside the holder's scheme, 1 when an edge from the second
         * node onward links two detail children across holders, and 0 otherwise. The loop starts
         * at index 1, so the first edge is never checked.
         */
        protected int isExistCrossingOrgPath(String[] orgNodes, HoldingCalcContext.UnitHolderRelaInfo holder) {
            int lenth = orgNodes.length;
            int crossingType = -1;
            for (String org : orgNodes) {
                if(!_ctx.getScheme2OrgNums().get(holder.getCslscheme()).contains(org)){
                    return crossingType;
                }
            }

            crossingType = 0;
            for (int i = 1; i < lenth - 1; i++) {
                if (isCrossingOrgInv(orgNodes[i], orgNodes[i + 1]) && isDetailChildren(holder,orgNodes[i]) && isDetailChildren(holder,orgNodes[i+1])) {
                    crossingType = 1;
                    break;
                }
            }
            return crossingType;
        }

        //明细成员
        public boolean isDetailChildren(HoldingCalcContext.UnitHolderRelaInfo holder,String child) {
            // Checks the child's id, looked up by number in the holder's company map, against a
            // member range of the holder unit built with RangeEnum.VALUE_90.
            MembRangeItem range = new MembRangeItem("bcm_entitymembertree",
                    holder.getUnitId(), holder.getUnitNum(),
                    RangeEnum.VALUE_90, false, _ctx.getModelId());
            return range.isMatched(holder.getAllCompanyNum2IdMap().get(child));
        }

        //判断两个公司的共同父节点长编码是否以当前组织结尾
        public boolean isCommonUnitAndSame2CurrentHolderUnit(HoldingCalcContext.UnitHolderRelaInfo holder,String holdCompany,String investeeCompany) {
            // For example, unit U with long numbers 'Entity!U!A' and 'Entity!U!B' has the common
            // parent 'Entity!U', which ends with '!U', so the result is true. Blank long numbers
            // give false.
            String hLongNum = holder.getAllCompanyNum2LongMap().get(holdCompany);
            String invLongNum = holder.getAllCompanyNum2LongMap().get(investeeCompany);
            if(StringUtils.isBlank(hLongNum) || StringUtils.isBlank(invLongNum)){
                return false;
            }
            String parentLongNum = getTheSameParentLongNum(hLongNum, invLongNum);
            return !kd.bos.util.StringUtils.isEmpty(parentLongNum) && parentLongNum.endsWith("!" +holder.getUnitNum());
        }

        /**
         * 取两个长编码的公共父级长编码
         */
        private String getTheSameParentLongNum(String longNum1, String longNum2) {
            // Keeps the leading segments the two long numbers share. 'Entity!A!B' and 'Entity!A!C'
            // give 'Entity!A'. When even the first segments differ, index stays 0, so the first
            // segment of longNum1 is still returned.
            String split = String.valueOf('!');
            String[] split1 = longNum1.split(split);
            String[] split2 = longNum2.split(split);
            int min = Math.min(split1.length, split2.length);
            int index = 0;
            for (int i = 0; i < min; ++i) {
                if (!split1[i].equals(split2[i]))
                    break;
                index = i;
            }

            return String.join(split, Arrays.copyOf(split1, index + 1));
        }

        /**
         * Finds the first holder listing each company as a direct child. The result is true when
         * either company has no such holder, or when the holders differ and neither holder's
         * company is the other party of the relation.
         */
        public boolean isCrossingOrgInv(String holdCompany, String investeeCompany) {
            Optional<HoldingCalcContext.UnitHolderRelaInfo> holdParent = _ctx.getHolderList().stream().filter(f -> {
                return f.getDirectChildren().contains(holdCompany);
            }).findFirst();
            Optional<HoldingCalcContext.UnitHolderRelaInfo> investeeParent = _ctx.getHolderList().stream().filter(f -> {
                return f.getDirectChildren().contains(investeeCompany);
            }).findFirst();
            return !holdParent.isPresent() || !investeeParent.isPresent() ||
                    !holdParent.get().getHolderNumber().equals(investeeParent.get().getHolderNumber()) && !holdParent.get().getHolderNumber().equals(investeeCompany) && !investeeParent.get().getHolderNumber().equals(holdCompany);
        }

        //跨组织判断
        public boolean isCrossingOrgInvMinRelaType(HoldingCalcContext.UnitHolderRelaInfo holder,String holdCompany,String investeeCompany) {
            // Locates the holding unit whose long number equals the two companies' common parent,
            // and reports crossing when either company is not its direct child.
            String hLongNum = holder.getAllCompanyNum2LongMap().get(holdCompany);
            String invLongNum = holder.getAllCompanyNum2LongMap().get(investeeCompany);
            if(StringUtils.isBlank(hLongNum) || StringUtils.isBlank(invLongNum)){
                return false;
            }
            String commonholdnum = getTheSameParentLongNum(hLongNum, invLongNum);
            if(commonholdnum.equals("Entity!")){
                // 兼容顶层节点只有一个，就是Entity
                return true;
            }
           Optional<HoldingCalcContext.UnitHolderRelaInfo> commonHoldParent = _ctx.getHolderList().stream().filter(f -> {
                return f.getUnitLongNum().equals(commonholdnum);
            }).findFirst();
            return !commonHoldParent.get().getDirectChildren().contains(holdCompany) ||!commonHoldParent.get().getDirectChildren().contains(investeeCompany);
        }
    }

    /**
     * Sums every non-cyclic path from the holder's company to one of its direct children, provided
     * no node on the path is an outside company.
     */
    static class MultiRelaSort extends AbstractRelaSort {


        protected MultiRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            String headNode = orgNodes[0];
            String tailNode = orgNodes[orgNodes.length - 1];
            if (holder.getHolderNumber().equals(headNode) && !isIncludeOutsideCompany(orgNodes) && !walkPath.isCyclePath()) {
                // 路径上的组织都必须是当前持股方组织的子节点或持股方本身
                // 参数为true的话仅做头尾过滤
                boolean isMultiRelaSortAllInChildrens = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isNoCheckMultiRelaSortAllInChildrens") || holder.getAllChildren().containsAll(Arrays.asList(orgNodes));
                if (isMultiRelaSortAllInChildrens && holder.getDirectChildren().contains(tailNode)) {
                    String packKey = packKey(headNode, tailNode);
                    // Paths to the same investee add up. For example, H->A at 0.6 plus H->B->A at
                    // 0.1 gives 0.7 for H->A.
                    relaHoldScacleMap.compute(packKey, (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                    _ctx.logDetailWalkPath(holder.getUnitNum(), getSortType().getType(), packKey, walkPath);
                }
            }
        }

        /**
         * Any node on the path being an outside company rejects the whole path.
         */
        private boolean isIncludeOutsideCompany(String[] orgNodes) {
            for (String orgNode : orgNodes) {
                if (_ctx.getOutSideCompSet().contains(orgNode)) {
                    return true;
                }
            }
            return false;
        }
        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.MultiRelaType;
        }
    }

    /**
     * Keys are always 'holder company->investee', so relations reaching a direct child through
     * other companies are credited to the holder's company.
     */
    static class InDirectionRelaSort extends AbstractRelaSort {
        protected InDirectionRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }
        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];
            // Paths ending at the holder's own company are never indirect.
            if (holder.getHolderNumber().equals(investeeCompany)) {
                return;
            }

            // Four cases, tried in order. First, the holder's own two-node relation to a direct
            // child, unless its company is outside. Second, a two-node relation into a direct
            // child from another company under this unit, if non-negative. Third, a longer path
            // whose last edge is negative. Fourth, an outside company's relation to a direct
            // child.
            if (lenth == 2 && holder.getHolderNumber().equals(holdCompany) && holder.getDirectChildren().contains(investeeCompany) && !isOutsideCompany(holdCompany)) {
                relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
            } else if (lenth == 2 && holder.getDirectChildren().contains(investeeCompany) && isCommonUnitAndSame2CurrentHolderUnit(holder,holdCompany, investeeCompany)) {
                //小于0不进间接，大于等于0进间接
                if(handleScale(walkPath.getScale()).compareTo(Zero) >=0) {
                    relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                }
            } else if (lenth > 2 && holder.getHolderNumber().equals(holdCompany) && holder.getDirectChildren().contains(investeeCompany)) {
                //末级持股比例为负时计入间接
                String holdCompany2 = orgNodes[orgNodes.length - 2];
                // The last edge's own scale decides, not the path product. For example, H->A->B
                // with A to B stored as -10 adds the whole path product under H->B.
                if (handleScale(_ctx.getRelaMap().get(packKey(holdCompany2, investeeCompany)).getScale()).compareTo(Zero) < 0) {
                    relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                }
            } else if (lenth == 2 && isOutsideCompany(holdCompany) && holder.getDirectChildren().contains(investeeCompany)) {
                //外部公司特殊处理
                ShareNode node = _ctx.getShareNodes().get(investeeCompany);
                // Applies only when the investee's share node lists the holder's company among its
                // holders.
                if(node != null){
                    boolean isTheSameHolder = node.getHolders().stream().anyMatch(p -> {
                        return p.getNumber().equals(holder.getHolderNumber());
                    });
                    //存在 持股方的投资目标里
                    if(isTheSameHolder){
                        // Each two-node path into the outside company multiplies this path's
                        // scale. For example, X holding 0.5 of the outside company O, which holds
                        // 0.4 of A, adds 0.2.
                        _ctx.getAllWalkPath().stream().forEach(path->{
                            String[] orgNodes2 = splitPath(path);
                            int lenth2 = orgNodes2.length;
                            String investeeCompany2 = orgNodes2[orgNodes2.length-1];
                            if(lenth2 ==2 && investeeCompany2.equals(holdCompany)){
                                relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany), (k, v) -> v == null ? walkPath.getScale().multiply(path.getScale()) : v.add(walkPath.getScale().multiply(path.getScale())));
                            }
                        });
                    }
                }
            }
        }

        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.INDirectRelaType;
        }
    }

    /**
     * Collects two-node relations between companies whose common parent is this unit and which
     * cross holders, keyed by their own companies rather than the holder company.
     */
    static class CrossingOrgMinShareHolderRelaSort extends AbstractRelaSort {
        private Set<HoldingCalcContext.WalkPath> specialPathSet = new HashSet<>(4);

        protected CrossingOrgMinShareHolderRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];

            // 首尾任一组织不在范围内则跳过
            if (!holder.getAllCompanyNum2IdMap().containsKey(holdCompany) || !holder.getAllCompanyNum2IdMap().containsKey(investeeCompany)) {
                return;
            }

                // Only two-node relations qualify. The first branch takes the holder company's own
                // relation to a company that is not its direct child. The second takes any
                // relation where the companies sit under different holders.
                if (lenth == 2) {
                    //持股关系跨组织
                    if (holder.getHolderNumber().equals(holdCompany) && !holder.getDirectChildren().contains(investeeCompany) && isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany)) {
                        relaHoldScacleMap.compute(packKey(holdCompany, investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                        //被投关系跨组织
                    } else if (isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany) && isCrossingOrgInvMinRelaType(holder, holdCompany, investeeCompany)) {
                        relaHoldScacleMap.compute(packKey(holdCompany, investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                    }
                }
        }

        /**
         * For each special path, the last edge is matched against crossing direct relations that
         * share neither company with it, and whose two owning holders are direct children of this
         * holder and hold the edge's companies crosswise.
         */
        protected void handelSprecialInvPath(HoldingCalcContext.UnitHolderRelaInfo holder,AbstractRelaSort other) {
            if (!specialPathSet.isEmpty()) {
                for (HoldingCalcContext.WalkPath path : specialPathSet) {
                    String[] h2inv = splitPath(path);
                    String holdCompany = h2inv[h2inv.length - 2];
                    String invCompany = h2inv[h2inv.length - 1];
                    if (isCrossingOrgInv(holdCompany, invCompany)) {
                        for (String rela : other.relaHoldScacleMap.keySet()) {
                            String[] a2b = splitKey(rela);
                            String holdCompany2 = a2b[a2b.length - 2];
                            String invCompany2 = a2b[a2b.length - 1];
                            if (isCrossingOrgInv(holdCompany2, invCompany2) && !holdCompany.equals(holdCompany2) && !invCompany.equals(invCompany2)) {
                                Optional<HoldingCalcContext.UnitHolderRelaInfo> holdParent = _ctx.getHolderList().stream().filter(f -> {
                                    return f.getDirectChildren().contains(holdCompany2);
                                }).findFirst();
                                Optional<HoldingCalcContext.UnitHolderRelaInfo> investeeParent = _ctx.getHolderList().stream().filter(f -> {
                                    return f.getDirectChildren().contains(invCompany2);
                                }).findFirst();
                                // Requires the two relations to cross over: the holder of the
                                // direct relation's shareholder also owns the special edge's
                                // investee, and the holder of the direct investee owns the special
                                // edge's shareholder.
                                if (holdParent.isPresent()
                                        && investeeParent.isPresent()
                                        && holder.getDirectChildren().contains(holdParent.get().getHolderNumber())
                                        && holder.getDirectChildren().contains(investeeParent.get().getHolderNumber())
                                        && holdParent.get().getDirectChildren().contains(invCompany)
                                        && investeeParent.get().getDirectChildren().contains(holdCompany)) {
                                    //最小权占其中最小权
                                    relaHoldScacleMap.compute(packKey(holdCompany, invCompany), (k, v) -> v == null ? _ctx.getRelaMap().get(packKey(holdCompany, invCompany)).getScale().subtract(path.getScale()) : v.add(path.getScale()));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.MinRelaType;
        }
    }

    /**
     * Takes two-node relations starting at the holder's company or at one of its real direct
     * children. put keeps one value per pair, since a pair has only one stored relation.
     */
    static class DirecteRelaSort extends AbstractRelaSort {
        protected DirecteRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];

            //直接关系只取两级路径
            if (lenth == 2 && (holder.getRealDirectChildren().contains(holdCompany) || holder.getHolderNumber().equals(holdCompany))) {
                relaHoldScacleMap.put(packKey(holdCompany, investeeCompany), walkPath.getScale());
                // When the holding company is outside, every two-node relation into it is added as
                // direct too, so the chain through the outside company stays visible.
                if (isOutsideCompany(holdCompany)) {
                    _ctx.getAllWalkPath().stream().forEach(path -> {
                        String[] orgNodes2 = splitPath(path);
                        int lenth2 = orgNodes2.length;
                        String holdCompany2 = orgNodes2[0];
                        String investeeCompany2 = orgNodes2[orgNodes2.length - 1];
                        if (lenth2 == 2 && investeeCompany2.equals(holdCompany)) {
                            relaHoldScacleMap.put(packKey(holdCompany2, investeeCompany2), path.getScale());
                        }
                    });

                }
            }
        }

        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.DirectRelaType;
        }
    }

    /**
     * Records the last edge of longer paths that start at the holder's company, keyed by that
     * edge's own holder and investee.
     */
    static class SameLevelRelaSort extends AbstractRelaSort {
        protected SameLevelRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            // Read once per path; with it on, every node of the path must be a direct child of the
            // holder, instead of only the last two.
            boolean isNoSameLevelRelaUseDirect = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isNoSameLevelRelaUseDirect");
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];

            if (lenth > 2 && holder.getHolderNumber().equals(holdCompany)) {
                // 校验路径末两级（或全部节点）均为直接下级
                List<String> toCheckList = isNoSameLevelRelaUseDirect ? Arrays.asList(orgNodes) : Arrays.asList(new String[]{investeeCompany, orgNodes[orgNodes.length - 2]});
                if (!holder.getDirectChildren().containsAll(toCheckList)) {
                    return;
                }
                // Converted to the table's units, so the 0 to 50 test uses the same scale as
                // isBetween00And50 does in buildRecord.
                BigDecimal scale = _ctx.getRelaScale(packKey(orgNodes[lenth - 2], investeeCompany)).multiply(BCMConstant.Hundred);
                if(ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isUseSameLevelRelaLastLevelScaleNew")){
                    // In this mode an edge of 50 or less is kept at its own scale. A larger edge
                    // sums the path products instead: H->A->B with both edges at 0.6 adds 0.36 to
                    // A->B.
                    if (ShareHoldingCalcService.isBetween00And50(scale)) {
                        relaHoldScacleMap.put(packKey(orgNodes[lenth - 2], investeeCompany), _ctx.getRelaScale(packKey(orgNodes[lenth - 2], investeeCompany)));
                    } else {
                        relaHoldScacleMap.compute(packKey(orgNodes[lenth - 2], investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                    }
                }else{
                    // Without the parameter, the last edge's own scale is always used, so repeated
                    // paths to it simply overwrite one another.
                    relaHoldScacleMap.put(packKey(orgNodes[lenth - 2], investeeCompany), _ctx.getRelaScale(packKey(orgNodes[lenth - 2], investeeCompany)));
                }
            }
        }

        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.SameLevelRelaType;
        }
    }
}
