package kd.fi.bcm.business.check.executor;

import java.util.List;

import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 一种抵消类型的对账执行器
 */
public interface ICheckExecutor {

    /**
     * 由查询结果生成对账记录
     */
    List<CheckRecord> check(IMDResultSet rs);

    /**
     * 对已有对账记录重新计算差异；diffPair 非空时覆盖记录自身的差异处理方式
     */
    List<CheckRecord> check(List<CheckRecord> recs, Pair<DiffModeEnum, DiffMethodEnum> diffPair);
}
