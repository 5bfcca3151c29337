/*
 * A base class for per-model upgrade steps whose progress is stored in bcm_upgradestatus, keyed by
 * model id and step number. doExcuteUpgrade runs in a fixed order: the parent dependency check, an
 * EXCUTING record, readyUpgradeData outside any transaction, upgradeEPMAppConfig, then saveData
 * and afterSaveData inside a new transaction. It ends by recording SUCESS or FAILURE. excuteStatus
 * mirrors the last status this instance saved.
 */
package kd.fi.bcm.business.upgrade;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 功能说明: 升级服务接口抽象
 *
 */
public abstract class AbstractUpgradeService implements IUpgradeService {
    private String number;
    private List<String> parentNumbers;
    private LocaleString name;
    /**
     * Starts as FAILURE, so getExcuteStatus reports failure until a run succeeds.
     */
    private ExcuteEnum excuteStatus = ExcuteEnum.FAILURE;
    protected UpgradeContext context;

    public AbstractUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        this.number = number;
        this.name = name;
        this.context = context;
        this.parentNumbers = parentNumbers;
    }

    // 获取执行状态
    public ExcuteEnum getExcuteStatus() {
        return excuteStatus;
    }

    @Override
    public boolean doExcuteUpgrade() {
        //前置检查
        try{
            // 依赖未全部升级成功则不执行
            if(!checkPreDataUpgradedStatus()){
                // Unmet dependencies return without writing any status row, so the previous record
                // stays as it was.
                return false;
            }
            // The row is written before loading so the record shows EXCUTING while the step runs.
            saveExcuteStatus(ExcuteEnum.EXCUTING, "", null);

            // 加载数据，在事务控制外执行
            readyUpgradeData();
        }catch(Exception e){
            // The "readyData" prefix in the log tells which phase failed.
            saveExcuteStatus(ExcuteEnum.FAILURE, "readyData", e);
            return false;
        }

        // 特殊自定义逻辑处理
        upgradeEPMAppConfig();

        // 数据升级
        try (TXHandle txHandle = TX.requiresNew("upgradeCMMode")) {
            try {
                // 保存数据
                saveData();
                // 保存数据后动作
                afterSaveData();
                // 完成升级
                saveExcuteStatus(ExcuteEnum.SUCESS, "", null);
            } catch (Exception e) {
                txHandle.markRollback();
                // Rethrowing after markRollback lets the outer catch record the failure.
                throw e;
            }
        } catch (Exception e) {
            // This runs after the transaction handle has closed, so the FAILURE row is not lost
            // with the rolled-back data.
            saveExcuteStatus(ExcuteEnum.FAILURE, "saveData", e);
            return false;
        }
        excuteStatus = ExcuteEnum.SUCESS;
        return true;
    }
    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void saveData();


    /**
     * Called before the transaction; any exception here becomes a FAILURE with detail "readyData".
     */
    protected abstract void readyUpgradeData();

    // 判断前置数据按造需求是否已升级完成
    public boolean checkPreDataUpgradedStatus(){
        //本次升级依赖上次是否成功
        QFilter filter1 = new QFilter("model.id","=",context.getModelId());
        filter1.and(new QFilter("number","=",number));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_upgradestatus", "status", new QFilter[]{filter1});
        if(dy!=null && dy.getInt("status")==ExcuteEnum.SUCESS.index){
        }

        //本次升级依赖的parent是否成功
        QFilter filter2 = new QFilter("model.id","=",context.getModelId());
        // Fetches status rows of the parent numbers for the current model. Parents with no row are
        // not counted. Example: parents [A, B] with only A stored at status 1 returns true.
        filter2.and(new QFilter("number","in",parentNumbers));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_upgradestatus", "status", new QFilter[]{filter2});
        // No parent rows at all, including an empty parent list, lets the step run.
        if(doc.size()<1)return true;
        if(doc.stream().allMatch(d->d.getInt("status")==ExcuteEnum.SUCESS.index))return true;

        return false;
    }


    public void updateServiceStatus(ExcuteEnum excuteStatus){
        // Updates only the in-memory map shared through the context; nothing is persisted.
        this.context.getServiceNum2status().put(number, excuteStatus);
    }


    /**
     * 根据记录升级状态
     *
     * @param excuteStatus
     * @param detail
     */
    public void saveExcuteStatus(ExcuteEnum excuteStatus, String detail, Throwable e) {
        // Loads this model's row for the step number or creates one, then overwrites status, log,
        // user and time and saves at once. The log stays empty whenever e is null, even if detail
        // is given.
        this.excuteStatus = excuteStatus;
        //将升级状态插入记录表中
        QFilter filter = new QFilter("model.id","=",context.getModelId());
        filter.and(new QFilter("number","=",number));
        DynamicObject statusDy = BusinessDataServiceHelper.loadSingle("bcm_upgradestatus", "status,log,lasttime,creater", new QFilter[]{filter});
        // Model, number and name are set only on a new row; an existing row keeps its stored name.
        if(statusDy==null){
            statusDy = BusinessDataServiceHelper.newDynamicObject("bcm_upgradestatus");
            statusDy.set("model",context.getModelId()); //模型id
            statusDy.set("number",number);
            statusDy.set("name",name);
        }
        statusDy.set("status", excuteStatus.index);
        // Example: detail "saveData" and an exception store "saveData" directly followed by the
        // throwable's text.
        statusDy.set("log", e==null?"":detail + ThrowableHelper.toString(e));
        statusDy.set("creater", RequestContext.getOrCreate().getUserId());
        statusDy.set("lasttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{statusDy});
    }

    /**
     * 根据记录升级状态
     *
     * @param excuteStatus
     * @param detail
     */
    public void saveExcuteStatus(ExcuteEnum excuteStatus, String detail) {
        // Same as the three-argument variant, but detail is stored as given, with null becoming an
        // empty string.
        this.excuteStatus = excuteStatus;
        //将升级状态插入记录表中
        QFilter filter = new QFilter("model.id","=",context.getModelId());
        filter.and(new QFilter("number","=",number));
        DynamicObject statusDy = BusinessDataServiceHelper.loadSingle("bcm_upgradestatus", "status,log,lasttime,creater", new QFilter[]{filter});
        if(statusDy==null){
            statusDy = BusinessDataServiceHelper.newDynamicObject("bcm_upgradestatus");
            statusDy.set("model",context.getModelId()); //模型id
            statusDy.set("number",number);
            statusDy.set("name",name);
        }
        statusDy.set("status", excuteStatus.index);
        statusDy.set("log", detail==null ? "" : detail);
        statusDy.set("creater", RequestContext.getOrCreate().getUserId());
        statusDy.set("lasttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{statusDy});
    }


    /**
     * 获取编码
     *
     * @return
     */
    public String getNumber() {
        return number;
    }

    /**
     * 获取父编码
     *
     * @return
     */
    public List<String> getParentNumbers() {
        return parentNumbers;
    }

    /**
     * 获取服务名称
     *
     * @return
     */
    public LocaleString getName() {
        return name;
    }

    /**
     * The index is what the status column holds: FAILURE 0, SUCESS 1, EXCUTING 2. Dependency
     * checks compare stored values against SUCESS.index.
     */
    public enum ExcuteEnum {
        EXCUTING(new MultiLangEnumBridge("执行中", "AbstractUpgradeService_0", "fi-bcm-business"), 2),
        SUCESS(new MultiLangEnumBridge("成功", "AbstractUpgradeService_1", "fi-bcm-business"),1),
        FAILURE(new MultiLangEnumBridge("失败", "AbstractUpgradeService_2", "fi-bcm-business"),0);
        private int index;
        private MultiLangEnumBridge  bridge;

        public int getIndex() {
            return index;
        }

        ExcuteEnum(MultiLangEnumBridge  bridge, int index) {
            this.bridge = bridge;
            this.index = index;
        }

    }



}
