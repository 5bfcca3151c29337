/*
 * Holds the state shared by one business status query: the command info, an effect-combination
 * checker built for the command's model, a stop flag with its code, and point and extend info that
 * callers set later. Everything except the constructor's two fields is plain get/set state that
 * callers fill in as the query proceeds.
 */
package kd.fi.bcm.business.bizstatus.model;

import java.util.Map;

import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

public class BizStatusContext {

    private QueryStatusCommandInfo queryInfo;
    private EffectCombChecker effCombChecker;

    private boolean isStopPreData;
    private int stopBizCode;

    private BasePointInfo pointInfo;
    private ExtendInfo extendInfo;

    /**
     * With a null command, both queryInfo and effCombChecker stay null, so getQueryCommandInfo and
     * getEffCombChecker then return null. Otherwise the checker is built from the model id found
     * for the command's model number.
     */
    public BizStatusContext(QueryStatusCommandInfo queryInfo) {
        if (queryInfo != null) {
            this.queryInfo = queryInfo;
            this.effCombChecker = new EffectCombChecker(MemberReader.findModelIdByNum(queryInfo.getModelNumber()));
        }
    }

    /**
     * True only when a command exists and its common-dimension map holds a non-null entry for
     * dimNum. A null command or a never-created map gives false.
     */
    public boolean isCommonDimsIncludeDim(String dimNum) {
        if (queryInfo != null) {
            Map<String, Object[]> commonDims = queryInfo.getCommonDims();
            if (commonDims != null && commonDims.get(dimNum) != null) {
                return true;
            }
        }
        return false;
    }

    public QueryStatusCommandInfo getQueryCommandInfo() {
        return queryInfo;
    }
    public EffectCombChecker getEffCombChecker() {
        return effCombChecker;
    }

    public boolean isStopPreData() {
        return isStopPreData;
    }

    public void setStopPreData(boolean stopPreData) {
        isStopPreData = stopPreData;
    }

    public int getStopBizCode() {
        return stopBizCode;
    }

    public void setStopBizCode(int stopBizCode) {
        this.stopBizCode = stopBizCode;
    }

    public BasePointInfo getPointInfo() {
        return pointInfo;
    }

    public void setPointInfo(BasePointInfo pointInfo) {
        this.pointInfo = pointInfo;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }
}
