/*
 * Adds no behaviour to EDSaveComInfo; it only passes the show number, extension group and data
 * model to its constructor.
 */
package kd.fi.bcm.business.bizrule.extendscript;

import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;

/**
 * 业务规则拓展数据保存命令：由规则函数（insertRow、setColValue、delRows等）构建，交给拓展数据保存服务执行。
 */
public class SaveCommand extends EDSaveComInfo {
    private static final long serialVersionUID = 1L;

    public SaveCommand(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }
}
