package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Description 组织下取数服务类
 */
public class OrgDataCollectService {

    private static final Log log = LogFactory.getLog(OrgDataCollectService.class);

    private OrgDCContext _ctx;

    // 失败日志条数
    private int failacctSum = 0;

    // 提示日志数目
    private int tipLogSum = 0;

    private DataTrace2FromService dtfs;
    boolean errorLogLevel = false;
    private long tmpId;// 执行的模板id

    int INIT_TEN = 10;

    /**
     * 按组织逐个模板执行取数
     */
    public void calculateGroupByOrg() {
        if (_ctx.isWithoutTmp()) {
            caculateWithoutTmp();
        } else {
            boolean openMq = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPENMQCAL.getNumber());
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
            List<Long> tmpids = new ArrayList<>(_ctx.getComMemMaps().keySet());
            this.checkModel(orgNode, tmpids);
            List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
            List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
            // 按排序后的模板依次计算
            for (int i = 0; i < this.getSortTempids().size(); i++) {
                long tmp = this.getSortTempids().get(i);
                if (this._ctx.getAllExcuteTempIds().contains(tmp)) {
                    try {
                        // Each template execution gets a fresh trace save id, including repeated
                        // runs of the same template.
                        this.dtfs.setSaveId(GlobalIdUtil.genGlobalLongId());
                        Pair<List<DynamicObject>, List<DynamicObject>> logPair = this.caculateByTemplate(tmp);
                        logs.addAll(logPair.p1);
                        tipLogs.addAll(logPair.p2);
                    } catch (NotificationException e) {
                        DynamicObject log = this.genTip(tmp, e.getLocalizedMessage());
                        tipLogs.add(log);
                    }
                    // The template at index i has lastIndexOf at least i, so equality means this
                    // is its final occurrence in the sorted list.
                    if (getSortTempids().lastIndexOf(tmp) <= i) {
                        this.markComplete(tmp);// 同一个模板可能被执行多次，在最后一次执行后才更新模板状态
                    }
                }
            }
            List<Long> openThreadTmps = new ArrayList<>(16);
            // 处理其余待执行的模板
            for (Long tmp : _ctx.getAllExcuteTempIds()) {
                // 非重新取数时，跳过未被选中的模板
                if (!_ctx.isReCollect() && _ctx.getRealselectTmp() != null && !_ctx.getRealselectTmp().contains(tmp)) {
                    continue;
                }
                // Templates in the sorted list were already handled by the first loop, whether or
                // not they ran there.
                if (getSortTempids().contains(tmp)) {// 已在上个循环中执行的模板，不在这里再执行
                    continue;
                }
                // 开启MQ计算且非报表发起、未指定模板时，模板交由线程池执行
                if (!openMq || isFromRpt() || tmpId != 0) {
                    try {
                        Pair<List<DynamicObject>, List<DynamicObject>> logPair = this.caculateByTemplate(tmp);
                        logs.addAll(logPair.p1);
                        tipLogs.addAll(logPair.p2);
                        this.markComplete(tmp);// 标记模板为已完成
                    } catch (NotificationException e) {
                        DynamicObject log = this.genTip(tmp, e.getLocalizedMessage());
                        tipLogs.add(log);
                        this.markComplete(tmp);
                    } catch (Throwable e) {
                        DynamicObject log = this.genErrorLog(tmp, DataCollectUtil.getErrorMsg(e));
                        logs.add(log);
                        this.markCompleteError(tmp);
                    }
                } else {
                    openThreadTmps.add(tmp);
                }
            }
            if (!logs.isEmpty()) {
                // The record type is taken from the first log, so every log in the list is saved
                // as that type.
                BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
                this.failacctSum += logs.size();
            }
            if (!tipLogs.isEmpty()) {
                BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
                // Tip logs are saved in every case, but they are counted only when the error log
                // level is off.
                if (!this.errorLogLevel) {
                    this.tipLogSum += tipLogs.size();// 统计提示日志数
                }
            }

            if (!openThreadTmps.isEmpty()) {
                try {
                    // One count per queued template. countDown sits in finally, so await returns
                    // even when a child run throws.
                    CountDownLatch latch = new CountDownLatch(openThreadTmps.size());
                    for (Long tmp : openThreadTmps) {
                        ThreadPoolService.runDataCollectThread(() -> {

                            try {
                                OrgDataCollectService ocs =
                                        new OrgDataCollectService(this.getTmpCtx(tmp));
                                ocs.setTmpId(tmp);
                                ocs.excute();
                            } catch (Throwable e) {
                                DynamicObject log = this.genErrorLog(tmp, DataCollectUtil.getErrorMsg(e));
                                logs.add(log);
                                this.markCompleteError(tmp);
                            } finally {
                                latch.countDown();
                            }
                        });
                    }
                    // Blocks until every child run finishes. An interrupt here is wrapped by the
                    // catch below.
                    latch.await();
                } catch (Exception e) {
                    throw new KDBizException(
                            "datacollect error" + ThrowableHelper.generatekernelMessage(e, 20));
                }
            }

        }
    }

    /**
     * Description: 生成错误日志
     * 
     * @param tmp 模板id
     * @param e 错误信息
     * @return DynamicObject
     */
    private DynamicObject genErrorLog(Long tmp, String e) {
        DynamicObject log = DataCollectServiceHelper.getLog(_ctx,
                String.format(ResManager.loadKDString("批量取数失败：%s。",
                        "OrgDataCollectService_0", "fi-bcm-business", new Object[0]), e));
        log.set("org", _ctx.getBaseOrgId());
        log.set("template", tmp);
        return log;
    }

    /**
     * Description: 创建一个临时的OrgDCContext
     * 
     * @param tmpId 模板id
     * @return OrgDCContext
     */
    private OrgDCContext getTmpCtx(long tmpId) {
        OrgDCContext dct = new OrgDCContext(
                SimpleItem.newOne(_ctx.getModelId(), _ctx.getModelNum()),
                SimpleItem.newOne(_ctx.getScenarioId(), _ctx.getScenariodNum()),
                SimpleItem.newOne(_ctx.getFyId(), _ctx.getFyNum()),
                SimpleItem.newOne(_ctx.getPeriodId(), _ctx.getPeriodNum()),
                SimpleItem.newOne(_ctx.getOrgId(), _ctx.getOrg()));
        dct.setBaseOrgId(_ctx.getBaseOrgId());
        // Forces the child onto the template path. Otherwise excute could fall back to the
        // no-template calculation.
        dct.setWithoutTmp(false);
        dct.setSort(false);
        dct.setReCollect(true);
        dct.setHasDim(_ctx.isHasDim());
        // The child context holds only this template. With reCollect set to true, the selection
        // filter in the second loop is bypassed, and the template still runs.
        dct.setAllExcuteTempIds(Collections.singletonList(tmpId));
        dct.setRealselectTmp(Collections.singleton(tmpId));
        dct.setGroup(_ctx.getGroup());
        dct.setCachemap(this._ctx.getCachemap());
        dct.setNoPermOrgs(_ctx.getNoPermOrgs());
        dct.setRateOgrs(_ctx.getRateOgrs());
        dct.setNeedClearData(_ctx.isNeedClearData());
        return dct;
    }
}
