package kd.fi.bcm.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * The OLAP data sources that cubes use.
 */
public class DataConnectCacheUtil {

    private static final String KEY = "DataConnectCacheUtil#datasource#";

    private DataConnectCacheUtil() {
    }

    /** Fails unless the data source with the number is one of the application's (epbs_datasource). */
    public static void checkDataSource(String number) {
        if (number == null || !QueryServiceHelper.exists("epbs_datasource", new QFilter("number", "=", number).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("多维数据源%s不存在或不允许使用。", "DataConnectCacheUtil_0",
                    "fi-bcm-common"), number));
        }
    }

    /** Records the data source of the cube. */
    public static void cacheDataSource(String cubeName, DatasourceModel datasource) {
        GlobalCacheServiceHelper.getCommonCache().put(KEY + cubeName, datasource);
    }
}
