/*
 * Supplies the extension data query service: every call builds a new ExtDataQueryService for any
 * query info.
 */
package kd.fi.bcm.business.extdata;

import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * 拓展数据查询服务工厂
 */
public class ExtDataQueryFactory {

    private ExtDataQueryFactory() {
    }

    public static IExtQueryService getQueryService(EdQueryComInfo edQueryComInfo) {
        return new ExtDataQueryService();
    }
}
