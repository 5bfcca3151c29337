/*
 * Declares a check service driven through beforeExecute, execute and afterExecute, plus check,
 * which reruns difference handling on existing records with a given mode and method pair.
 */
package kd.fi.bcm.business.check;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 抵消对账检查服务
 */
public interface ICheckService {

    void beforeExecute();

    void execute();

    void afterExecute();

    /**
     * 按指定的差异处理方式重新计算已有对账记录的差异
     */
    void check(Pair<DiffModeEnum, DiffMethodEnum> diffPair);
}
