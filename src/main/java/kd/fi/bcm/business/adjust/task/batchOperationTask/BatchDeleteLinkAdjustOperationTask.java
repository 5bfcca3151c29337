/*
 * Removes the linked journal entries of the selected adjustment heads, leaving the heads
 * themselves in place. The query parameters load heads and entries as dataset rows, and a
 * permission validator is added to the base validators. dispose then checks each head's status.
 * Heads in commit or audit status are reported as errors. The IDs of every other head go into a
 * set, and a single filtered delete removes their linked entries.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckPermDynaModelValidator;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * @Description 批量操作--批量删除关联分录
 */
public class BatchDeleteLinkAdjustOperationTask extends AbstractBatchNewOperationTask {

    @Override
    void onPrepareQueryParam(AdjustQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // Both heads and entries are loaded as dataset rows, but dispose reads only the head
        // fields "status" and "id".
        queryParam.setAdjustLoadType( AdjustLoadTypeEnum.DataSetRow);
        queryParam.setEntryLoadType( AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        // Adds a permission check to whatever validators the base task registers.
        e.addValidator(new AdjustCheckPermDynaModelValidator());
    }

    @Override
    void dispose(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        List<IDynamicObjectModel> adjustDys = adjustBeans.values().stream().map(AdjustDataBean::getHead).collect(Collectors.toList());
        // 待删除的分录关联的调整单id
        Set<Long> deleteAdjustId = new HashSet<>(16);
        for (IDynamicObjectModel adjustDy : adjustDys) {
            // A head in audit or commit status is recorded as an error under its own ID and
            // skipped, so none of its entries are deleted.
            if (adjustDy.getString("status").equals(RptAdjustStatusEnum.AUDIT.status()) || adjustDy.getString("status").equals(RptAdjustStatusEnum.COMMIT.status())) {
                this.addErrorOper(adjustDy.getLong("id"), ResManager.loadKDString("分录状态为“提交”或“审核”，不允许删除。", "BatchDeleteLinkAdjustOperationTask_1", "fi-bcm-business", new Object[0]));
                continue;
            }
            deleteAdjustId.add(adjustDy.getLong("id"));
            // Success is counted per accepted head before the delete below runs.
            this.addSuccessCount();
        }
        // 批量删除关联的分录
        if (!deleteAdjustId.isEmpty()) {
            PlatUtil.executeWithTXNew(tx -> {
                			QFilter qFilter = new QFilter("adjust", "in", deleteAdjustId);
                            // The second condition restricts deletion to the linked entry sources,
                            // so entries with any other source under the same heads remain.
                            qFilter.and("entrysource", "in", EntrySourceEnum.getLinkListToString());
                            DeleteServiceHelper.delete("bcm_rptadjustdata", qFilter.toArray());
                		});
        }
    }

}
