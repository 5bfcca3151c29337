/*
 * Switches bd_ and bos_ event subscriptions on or off so that they match the active base-data
 * mapping rules. Config numbers of rules with status "1" are collected first. Then every
 * subscription for the executePlugin service is loaded, and only those whose service config names
 * the appId and className constants are handled. A subscription whose event prefix is in that set
 * gets enabled, and any other such subscription gets disabled. Only records whose status changed
 * are saved, in two batch updates at the end.
 */
package kd.fi.bcm.business.event;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class EventSubscriptionServiceHelper {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(EventSubscriptionServiceHelper.class);

    //cm
    private static final String appId = "cm";
    //kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin
    private static final String className = "kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin";

    /**
     * 同步状态
     *
     * @param updateOperator
     */
    public static void setEventEnableAndDisEnableStatus(boolean updateOperator) {
        //查询基础资料映射规则
        QFilter filter = new QFilter("status", "=", "1");
        // Only mapping rules with status "1" are read, and their entry config numbers become the
        // set of event prefixes that should stay enabled.
        DynamicObjectCollection list = QueryServiceHelper.query("bcm_bdmapping", "model,number,status,entryentity.config.number", filter.toArray());
        // The set collapses duplicates, because several rules or entries can share one config
        // number.
        Set<String> basicDataNumberSet = new HashSet(16);
        for (DynamicObject record : list) {
            basicDataNumberSet.add(record.getString("entryentity.config.number"));
        }

        QFilter subscribeFilter = new QFilter("servicenumber", "=", "executePlugin");
        // Narrows to executePlugin subscriptions whose event number starts with bd_ or bos_, the
        // base-data and assistant-data events.
        subscribeFilter.and(new QFilter("eventnumber", "like", "bd_%").or("eventnumber", "like", "bos_%"));
        // 基础资料/辅助资料事件
        DynamicObject[] evtSubscriptions = BusinessDataServiceHelper.load("evt_subscription", "number,eventnumber,serviceconfig,servicenumber,status,modifier,modifydate", subscribeFilter.toArray());
        List<DynamicObject> enableList = new ArrayList<>(10);
        List<DynamicObject> disEnableList = new ArrayList<>(10);
        for (DynamicObject evtSubscription : evtSubscriptions) {

            String serviceConfigJson = evtSubscription.getString("serviceconfig");
            // A subscription with no service config can't be matched to the plugin, so it is left
            // as it is.
            if (StringUtils.isBlank(serviceConfigJson)) {
                continue;
            }
            try {
                JSONObject serviceConfig = JSONObjectUtil.parseObjectOrder(serviceConfigJson);
                String value = serviceConfig.getString("value");
                // Checking that the raw value text contains "appid" filters cheaply before the
                // value is read again as a JSON object, and a config without it is skipped.
                if (null != value && value.contains("appid")) {
                    JSONObject classSetting = serviceConfig.getJSONObject("value");
                    // Only subscriptions that point at exactly this appid and class are managed,
                    // and subscriptions for other handlers are never touched.
                    if (!appId.equals(classSetting.getString("appid")) || !className.equals(classSetting.getString("class"))) {
                        continue;
                    }
                    // 方法配置是 cm.kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin.executePlugin 的监听
                    String serviceNumber = evtSubscription.getString("eventnumber");
                    if (serviceNumber != null) {
                        // 事件号：
                        /*
                           bd_xxx.afterdeleteevent
                           bd_xxx.afteraddevent
                           bd_xxx.afterupdateevent
                           bos_assistantdata_detail.afterdeleteevent
                           bos_assistantdata_detail.afteraddevent
                           bos_assistantdata_detail.afterupdateevent
                         * **/
                        // 三种类型都需要提取 bd_xxx 中间STR
                        String[] split = serviceNumber.split("\\.");
                        // For example "bd_customer.afteraddevent" splits into "bd_customer" and
                        // "afteraddevent", and split[0] is compared with the mapping set; an event
                        // number made only of dots yields an empty array and is skipped.
                        if (split.length > 0) {
                            // 能匹配到 基础资料 映射
                            if (basicDataNumberSet.contains(split[0])) {
                                // Only a subscription that is currently off is changed and queued,
                                // so subscriptions already enabled are not saved again.
                                if (!evtSubscription.getBoolean("status")) {
                                    evtSubscription.set("status", "1");//启用
                                    // When updateOperator is false, the modifier and modify date
                                    // keep their stored values and only the status changes.
                                    if (updateOperator) {
                                        evtSubscription.set("modifier", RequestContext.get().getCurrUserId());
                                        evtSubscription.set("modifydate", TimeServiceHelper.now());
                                    }
                                    enableList.add(evtSubscription);
                                }
                            } else {
                                // 停用
                                if (evtSubscription.getBoolean("status")) {
                                    // A subscription whose prefix no longer has an active mapping
                                    // rule is turned off, but only if it is currently on.
                                    evtSubscription.set("status", "0");//停用
                                    if (updateOperator) {
                                        evtSubscription.set("modifier", RequestContext.get().getCurrUserId());
                                        evtSubscription.set("modifydate", TimeServiceHelper.now());
                                    }
                                    disEnableList.add(evtSubscription);
                                }

                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure on one subscription, such as unparsable JSON, is logged and that
                // record is not queued, so the loop goes on with the rest.
                log.error(ThrowableHelper.toString(ex));
            }
        }
        // Enabled records are saved before disabled ones, and an empty list makes no save call.
        if (!enableList.isEmpty()) {
            SaveServiceHelper.update(enableList.toArray(new DynamicObject[]{}));
        }
        if (!disEnableList.isEmpty()) {
            SaveServiceHelper.update(disEnableList.toArray(new DynamicObject[]{}));
        }
    }

}
