package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * 勾稽检查服务
 */
public interface ChkCheckService {

    /**
     * 以计算服务的上下文执行勾稽检查
     */
    CheckResultenum check(CalculateService service);
}
