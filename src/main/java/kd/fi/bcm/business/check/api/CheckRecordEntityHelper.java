/*
 * Resolves how an entity is shown in a check record by asking the ICheckRecordEntityService
 * implementations found through Java's ServiceLoader. The loaded service list is requested from
 * ThreadCache under a fixed key with a loader supplier, so later calls on the same thread can
 * reuse it instead of scanning again.
 */
package kd.fi.bcm.business.check.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 差异记录工具
 */
public class CheckRecordEntityHelper {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckRecordEntityHelper.class);

    public static final List<String> needDealEntityDisplayFields = Arrays.asList("myentity", "oppositeentity",
        "entity");

    /**
     * 获取主体的展示值
     *
     * @param fieldName 字段名
     * @param modelId   模型id
     * @param entityId  主体id
     * @param showStyle 主体显示样式值
     * @return 需要进行展示的值，没有服务时为空串
     */
    public static String getEntityDisplayValue(String fieldName, long modelId, long entityId, String showStyle) {
        String value = "";
        // Only the myentity, oppositeentity and entity fields are resolved. Any other field name
        // returns the empty string without loading any services.
        if (needDealEntityDisplayFields.contains(fieldName)) {
            // 增加缓存.如果线程中有缓存.则取出缓存中的值.如果没有.则加载服务并且set到缓存
            List<ICheckRecordEntityService> services = (List<ICheckRecordEntityService>) ThreadCache.get("getICheckRecordEntityService", () -> {
                ServiceLoader.load(ICheckRecordEntityService.class);
                List<ICheckRecordEntityService> list = new ArrayList<>(16);
                ServiceLoader.load(ICheckRecordEntityService.class).forEach(list::add);
                return list;
            });
            // Each non-null service overwrites value, so with several providers the last one in
            // loading order wins. With no providers, the result stays the empty string.
            for (ICheckRecordEntityService service : services) {
                if (service != null) {
                    value = service.formatEntityDisplay(modelId, entityId, showStyle);

                    logger.info(String.format("getEntityDisplayValue result:  class %s  value %s", service.getClass().getName(), value));
                }
            }
        }
        return value;
    }

}
