/*
 * Sets the journal type of every selected adjustment head to a user-chosen target in one SQL
 * update. Heads and entries are loaded as dataset rows, and permission and scene-version
 * validators are added to the base validators. dispose reads the target type from the user-defined
 * parameters, counts each bean as a success, and writes the new type together with the modifier
 * and modify time.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckPermDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustSceneVersionRowValidator;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.JournalTypeEnum;

/**
 * @program: ChangeJournalTypeOperationTask
 * @description: 变更分录类型
 **/
public class ChangeJournalTypeOperationTask extends AbstractBatchNewOperationTask{


    @Override
    void onPrepareQueryParam(AdjustQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustCheckPermDynaModelValidator());
        // Adds a scene-version row check alongside the permission check.
        e.addValidator(new AdjustSceneVersionRowValidator());
    }

    @Override
    void dispose(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        // If the parameter is not a JournalTypeEnum, the cast throws ClassCastException. If it is
        // missing, a business exception is thrown before any count or write happens.
        JournalTypeEnum tarJournalType = (JournalTypeEnum) this.getUserDefineParam("TarJournalType");
        if (tarJournalType == null) {
            throw new KDBizException(ResManager.loadKDString("请选择目标分录类型", "ChangeJournalTypeOperationTask_1", "fi-bcm-business", new Object[0]));
        }
        // Every loaded bean counts as a success because one statement updates them all, and no
        // per-head status check is made here.
        adjustBeans.values().forEach(p -> {
                this.addSuccessCount();
        });
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The journal type column stores the enum's key, and the current user and time are
        // recorded as the modifier.
        sqlBuilder.append("update t_bcm_rptadjust set fjournaltype = ? ,fmodifierid = ? , fmodifytime = ? ",new Object[]{
                tarJournalType.getKey(), RequestContext.getOrCreate().getCurrUserId(), TimeServiceHelper.now()});
        // The IN list comes from the map's keys, which are the head IDs. For example, keys {101,
        // 102} give "where fid in (101, 102)".
        sqlBuilder.appendIn(" where fid ", adjustBeans.keySet().toArray());
        DB.execute(BCMConstant.DBROUTE, sqlBuilder);
    }
}
