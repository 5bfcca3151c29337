/*
 * Writes one operation log line per adjustment document, marked success or failure according to an
 * OperationResult. Implementers supply the year and period ids whose member names appear in each
 * message. The id-based overload queries number, entity name and process from bcm_rptadjust and
 * passes the rows to the row-based overload.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;

public interface IAdjustOperationLogService {

    long getYear();

    long getPeriod();

    /**
     * 基于ID的日志写入
     */
    default void writeOperationLog(OperationResult operationResult, long modelId, Collection<Long> pkids, String operationText) {
        // Only the fields the message needs are queried.
        QFilter qFilter = new QFilter("id", "in", pkids);
        //查询数据表
        DynamicObjectCollection dyns = QueryServiceHelper.query(
                "bcm_rptadjust",
                "number,entity.name,process",
                new QFilter[]{qFilter});
        //写日志
        writeOperationLog(operationResult, modelId, dyns, operationText);
    }

    /**
     * 根据单据编号写日志
     */
    default void writeOperationLog(OperationResult operationResult, long modelId, DynamicObjectCollection dyns, String operationText) {
        // Null or empty input writes no log.
        if (dyns == null || dyns.isEmpty()) {
            return;
        }
        try {

            List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();
            Set<String> errNumbers = new HashSet<String>(10);

            for (OperateErrorInfo operateErrorInfo : errorList) {
                // The failed document number is the text before the first colon of the error's
                // string form. A message without a colon makes substring throw; the catch below
                // then logs it, and no operation log is written.
                String number = operateErrorInfo.toString().substring(0, operateErrorInfo.toString().indexOf(':'));
                errNumbers.add(number);
            }
            String modelNumber = MemberReader.findModelNumberById(modelId);

            // Placeholders are number, org name and status around fixed year and period names,
            // e.g. number A with no org gives "A  <year> <period>,<operation><status>".
            final String msgFormat = "%s %s "
                    .concat(MemberReader.findFyMemberById(modelNumber, getYear()).getName())
                    .concat(" ").concat(MemberReader.findPeriodMemberById(modelNumber, getPeriod()).getName())
                    .concat(",").concat(operationText).concat("%s");
            final List<String> opDescriotions = new ArrayList<>(10);
            dyns.forEach(dy -> {
                // 根据判断结果设置原因
                boolean isErr = errNumbers.contains(dy.getString("number"));
                String tips = isErr ? ResultStatusEnum.FAIL.getName() : ResultStatusEnum.SUCCESS.getName();
                String orgName = "";
                // The org name is filled only for org-relational processes; otherwise it is empty,
                // which leaves a double space.
                if (OrgRelaProcessMembPool.isRelaProcess(dy.getString("process"))) {
                    orgName = dy.getString("entity.name");
                }
                opDescriotions.add(String.format(msgFormat, dy.getString("number"), orgName, tips));
            });

            OperationLogUtil.batchWriteOperationLog(operationText, opDescriotions, modelId, "bcm_rptadjust_list");

        } catch (Exception e) {
            // Any failure is logged here and not rethrown, so logging never fails the caller's
            // operation.
            BcmLogFactory.getWatchLogInstance(true, getClass()).error(e);
        }

    }


}
