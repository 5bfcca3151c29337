/*
 * Builds and writes platform operation-log entries for this module, and switches to the platform's
 * newer multi-language log classes when they can be loaded. The static block probes for those
 * classes once, and useOpLog then decides on every call whether the reflective paths run or the
 * plain AppLogInfo setters are used. A log entry is made in two steps: buildLogInfo() fills in the
 * user, org, time and client data from the RequestContext, and the five-argument buildLogInfo
 * fills in the app, entity, name, description, keyword and trace data. The write methods then
 * build entries, change the client type and pass them to ILogService one at a time or as a batch.
 * writeConfigLog compares rows with states kept in the page cache and logs only the rows whose
 * show flag changed.
 */
package kd.fi.bcm.business.util;

import com.google.common.base.Joiner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 操作日志
 */
public class OperationLogUtil {

    public static final String BIZAPPID = "cm";

    private static final String PRESETNAME = "presetname";
    private static final String ISSHOW = "isshow";

    private static final String WEB = "web";
    private static final String API = "api";
    /**
     * Set once by the static block and never changed afterwards; every reflective branch below is
     * guarded by it, so those branches are skipped entirely when false.
     */
    private static boolean useOpLog;
    private static Class<?> multiLangEnumBridgeClass;
    private static Class<?> OpLogAppInfoClass;

    static {
        // Both classes must load for useOpLog to become true; if either lookup throws, the class
        // stays in plain AppLogInfo mode.
        try {
            multiLangEnumBridgeClass = Class.forName("kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge");
            OpLogAppInfoClass = Class.forName("kd.bos.log.api.OpLogAppInfo");
            useOpLog = true;
        } catch (Exception ex) {
            useOpLog = false;
        }
    }

    public static boolean isUseOpLog() {
        return useOpLog;
    }

    /**
     * Copies the description, resource ID and system type of a module bridge into a new instance
     * of the platform bridge class through its setters. If the platform class is absent, or any
     * reflective step fails, the original bridge is returned instead, so callers never receive
     * null from it.
     */
    public static Object getIfNewBridge(MultiLangEnumBridge bridge) {
        if (!useOpLog) {
            return bridge;
        }
        try {
            Object multiLangEnumBridge = multiLangEnumBridgeClass.newInstance();

            Method setDescription = multiLangEnumBridgeClass.getMethod("setDescription", String.class);
            setDescription.invoke(multiLangEnumBridge, bridge.getDescription());

            Method setResourceID = multiLangEnumBridgeClass.getMethod("setResourceID", String.class);
            setResourceID.invoke(multiLangEnumBridge, bridge.getResourceID());

            Method setSystemType = multiLangEnumBridgeClass.getMethod("setSystemType", String.class);
            setSystemType.invoke(multiLangEnumBridge, bridge.getSystemType());

            return multiLangEnumBridge;
        } catch (Exception e) {
            return bridge;
        }
    }


    /**
     * 构建一条日志实体
     *
     * @param opNameBridge      操作名称
     * @param opDescBridge      描述参数MultiLangEnumBridge
     * @param modelId           模型ID
     * @param bizEntityNumber   表单编码
     */
    public static AppLogInfo buildLogInfo(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge, Long modelId, String bizEntityNumber) {
        // The entry starts with the request context data, and the bridges then add the app,
        // entity, name and description.
        AppLogInfo logInfo = buildLogInfo();
        buildLogInfo(logInfo, modelId, bizEntityNumber, opNameBridge, opDescBridge);
        return logInfo;
    }

    /**
     * 构建一条日志实体
     *
     * @param opName            操作名称(注意：请将操作名称进行国际化)
     * @param opDescription     描述参数（注意：请将操作描述语进行国际化）
     * @param modelId           模型ID
     * @param bizEntityNumber   表单编码
     */
    @Deprecated
    public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        AppLogInfo logInfo = buildLogInfo();
        // The bridges get empty resource IDs and null args, so setOpName and setOpDesc use the
        // plain description text and no formatting happens.
        buildLogInfo(logInfo, modelId, bizEntityNumber, new OpNameMultiLangEnumBridge(opName, "","",""), new OPDescMultiLangEnumBridge(opDescription,"","",null));
        return logInfo;
    }

    /**
     * 构建一条日志实体
     *
     * @param logInfo
     * @param modelId
     * @param bizEntityNumber
     * @param opNameBridge
     * @param opDescBridge
     */
    public static void buildLogInfo(AppLogInfo logInfo, Long modelId, String bizEntityNumber, OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        // A null view means the app ID comes from an existing value, the thread cache or BIZAPPID,
        // in that order.
        setAppId(null, logInfo);
        logInfo.setBizObjID(bizEntityNumber);
        String jointDesc = opDescBridge.getDescription();
        // Formatting happens only when args are present: the localized pattern, e.g. "%s rows"
        // with args ["3"], becomes "3 rows". Any failure in lookup or formatting is swallowed, and
        // the raw description is used.
        if(opDescBridge.getArgs() != null && opDescBridge.getArgs().length > 0){
            try {
                jointDesc = String.format(ResManager.loadKDString(opDescBridge.getDescription(), opDescBridge.getResourceID(), opDescBridge.getSystemType()), opDescBridge.getArgs());
            } catch (Throwable e) {
            }
        }
        // add the modeNumber in front of opDescription.
        String modelNumber = "";
        // Null or 0 skips the lookup. With model number "M1" and description "saved", the stored
        // description becomes "M1 saved".
        if (null != modelId && 0L != modelId) {
            modelNumber = MemberReader.findModelSNumberById(modelId);
            if (StringUtils.isNotEmpty(modelNumber)){
                jointDesc = modelNumber + " " + jointDesc; // 空格
            }
        }
        setOpName(logInfo, opNameBridge);
        setOpDesc(logInfo, jointDesc, opDescBridge);
        // The keyword is set only when a model number was found, and only on the platform class; a
        // reflective failure here stops the build with a RuntimeException.
        if (useOpLog) {
            try {
                if (StringUtils.isNotEmpty(modelNumber)) {
                    Method setKeyWord = logInfo.getClass().getMethod("setKeyWord", String.class);
                    setKeyWord.invoke(logInfo, modelNumber);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Runs after the name and description are set, so the trace helpers see a complete entry;
        // the second helper runs only while tracing is active.
        OlapComTraceUtil.setTraceLog(logInfo);
        if(OlapComTraceUtil.isTrace()){
            OlapTraceServiceHelper.setTraceLog(logInfo);
        }
    }

    /**
     * 设置OpDesc i18n
     *
     * @param logInfo
     * @param opDescription
     * @param opDescBridge
     */
    public static void setOpDesc(AppLogInfo logInfo, String opDescription, OPDescMultiLangEnumBridge opDescBridge){
        // The plain text is always stored; the localized form is stored only when the bridge has a
        // resource ID, and it carries the bridge's args.
        logInfo.setOpDescription(opDescription);
        if(useOpLog && opDescBridge != null && StringUtils.isNotEmpty(opDescBridge.getResourceID())){
            try{
                Method setOpDesc = logInfo.getClass().getMethod("setOpDesc", multiLangEnumBridgeClass, String[].class);
                setOpDesc.invoke(logInfo, getIfNewBridge(opDescBridge), opDescBridge.getArgs());
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 分2种情况，bcm模块的i18n
     *
     * @param logInfo
     * @param opNameBridge
     */
    public static void setOpName(AppLogInfo logInfo, OpNameMultiLangEnumBridge opNameBridge) {
        // A null bridge leaves the name unset. With a resource ID the name is stored under the
        // bridge's op key in localized form; otherwise the plain description is used.
        if (opNameBridge != null) {
            if (useOpLog && StringUtils.isNotEmpty(opNameBridge.getResourceID())) {
                try {
                    Method setOpName = logInfo.getClass().getMethod("setOpName", String.class, multiLangEnumBridgeClass);
                    setOpName.invoke(logInfo, opNameBridge.getOpKey(), getIfNewBridge(opNameBridge));
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            } else {
                logInfo.setOpName(opNameBridge.getDescription());
            }
        }
    }

    /**
     * 构建LOGINFO
     *
     * @return AppLogInfo
     */
    public static AppLogInfo buildLogInfo() {
        // The client value from the context is used for both the client type and the client name;
        // changeClientType may later replace both.
        RequestContext rc = RequestContext.get();
        AppLogInfo logInfo = createLogInfo();
        logInfo.setUserID(rc.getCurrUserId());
        logInfo.setOrgID(rc.getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(rc.getClient());
        logInfo.setClientIP(rc.getLoginIP());
        logInfo.setClientName(rc.getClient());
        return logInfo;
    }

    /**
     * In op-log mode the platform class is instantiated and cast to AppLogInfo, so it must be a
     * subtype; a failure is rethrown as RuntimeException rather than falling back to the plain
     * class.
     */
    public static AppLogInfo createLogInfo() {
        AppLogInfo logInfo = new AppLogInfo();
        if (useOpLog) {
            try {
                logInfo = (AppLogInfo) OpLogAppInfoClass.newInstance();
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
        return logInfo;
    }


    /**
     * For an "api" client this sets the type to "web" and the name to the localized EPM client
     * label. The delegated call then finds "web" and changes nothing, and for other client types
     * neither step changes anything.
     */
    private static void changeClientType(AppLogInfo logInfo) {
        if (API.equals(logInfo.getClientType())) {
            logInfo.setClientType(WEB);
            logInfo.setClientName(ResManager.loadKDString("EPM客户端", "OperationActionHelper_1", "fi-bcm-business"));
        }
        changeClientType(logInfo, Boolean.FALSE);
    }

    /**
     * Only "api" entries are changed: isEPM chooses between the EPM client label and the literal
     * "OpenAPI" as the client name.
     */
    private static void changeClientType(AppLogInfo logInfo, boolean isEPM) {
        if (API.equals(logInfo.getClientType())) {
            logInfo.setClientType(WEB);
            logInfo.setClientName(isEPM ? ResManager.loadKDString("EPM客户端", "OperationActionHelper_1", "fi-bcm-business") : "OpenAPI");
        }
    }

    /**
     * 写出操作日志(批量)
     *
     * @param view          form view
     * @param opName        操作名称
     * @param opDescriptions 操作描述集合
     */
    public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {

        // The entity name of the view's model is used as the business object ID for every entry in
        // the batch.
        String bizEntityNumber = view.getModel().getDataEntityType().getName();
        // An empty or null list writes nothing, and no log service is looked up.
        if (CollectionUtils.isNotEmpty(opDescriptions)) {
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for (String opDescription : opDescriptions) {
                AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
                // Replaces the app ID set during the build with the view's app, but only if the
                // view's show parameter has a non-empty app ID.
                setAppId(view, logInfo);
                changeClientType(logInfo);
                appLogInfoList.add(logInfo);
            }
            // All entries go to the service in one addBatchLog call, after the whole list is
            // built.
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
    }


    /**
     * 写出操作日志
     *
     * @param opName
     * @param opDescriptions
     * @param modelId
     * @param bizEntityNumber
     */
    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String bizEntityNumber) {
        // Defaults isEPM to true, so "api" clients are logged under the EPM client label.
        batchWriteOperationLog(opName, opDescriptions, modelId, bizEntityNumber, Boolean.TRUE);
    }

    /**
     * @param opName            操作名称
     * @param opDescriptions    操作描述集合
     * @param modelId           模型ID
     * @param bizEntityNumber   表单编码
     * @param isEPM             true: EPM客户端; false: 其他客户端
     */
    @Deprecated
    public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId, String bizEntityNumber, boolean isEPM) {
        if (CollectionUtils.isNotEmpty(opDescriptions)) {
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for (String opDescription : opDescriptions) {
                AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
                changeClientType(logInfo, isEPM);
                appLogInfoList.add(logInfo);
            }
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
    }

    /**
     * @param opName            操作名称,bcm模块
     * @param opDescriptions    操作描述集合,bcm模块
     * @param modelId           模型ID,bcm模块
     * @param bizEntityNumber   表单编码
     * @param isEPM             true: EPM客户端; false: 其他客户端
     */
    public static void batchWriteOperationMutiLangLog(OpNameMultiLangEnumBridge opName, List<OPDescMultiLangEnumBridge> opDescriptions, Long modelId, String bizEntityNumber, boolean isEPM) {
        // Each description bridge becomes its own entry under the same name bridge, so localized
        // descriptions and their args are kept for each entry.
        if (CollectionUtils.isNotEmpty(opDescriptions)) {
            List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
            for (OPDescMultiLangEnumBridge opDescription : opDescriptions) {
                AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
                changeClientType(logInfo, isEPM);
                appLogInfoList.add(logInfo);
            }
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        }
    }


    @SdkDeprecated
    public static void writeOperationLog(String opName, String opDescription, Long modelId, String bizEntityNumber) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    /**
     * 写出操作日志
     *
     * @param opName            操作名称
     * @param opDescription     操作描述
     * @param modelId           模型ID
     */
    @Deprecated
    @SdkDeprecated
    public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {

        // Unlike the four-string overload, the entity and app ID come from the view, not from the
        // caller.
        String bizEntityNumber = view.getModel().getDataEntityType().getName();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);

        setAppId(view, logInfo);

        changeClientType(logInfo);
        logService.addLog(logInfo);
    }

    /**
     * The app ID is chosen in this order: the view's form app ID, then a value already on the
     * entry, then "current_app_id" from the thread cache, then BIZAPPID. The chosen key is turned
     * into the ID of its app metadata.
     */
    private static void setAppId(IFormView view, AppLogInfo logInfo) {
        if(Objects.nonNull(view)){
            String appId = view.getFormShowParameter()
                    .getAppId();
            if(StringUtils.isNotEmpty(appId)){
                logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
                return;
            }
        }

        if(StringUtils.isNotEmpty(logInfo.getBizAppID())){
            return;
        }

        String appId = BIZAPPID;
        Object cacheAppId = ThreadCache.get("current_app_id");
        if (Objects.nonNull(cacheAppId)) {
            appId = (String) cacheAppId;
        }
        logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
    }

    /**
     * Used for an entry the caller has built; only the client type is adjusted before it is
     * written.
     */
    public static void writeOperationLog(AppLogInfo logInfo) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        changeClientType(logInfo);
        logService.addLog(logInfo);
    }


    /**
     * @param pageCache   page cache
     * @param view        form view
     * @param open        true:open config; false:show config
     */
    public static void writeConfigLog(DynamicObjectCollection entry, IPageCache pageCache, IFormView view, long modelId, boolean open) {
        // Nothing is logged without rows or a parent view, because the entries are written against
        // the parent view.
        if(entry != null && entry.size() > 0 && view.getParentView() != null){
            List<String> openList = new ArrayList<>(entry.size());
            List<String> closeList = new ArrayList<>(entry.size());
            String pageId = view.getPageId();
            for (DynamicObject row : entry) {
                String persetname = row.getString(PRESETNAME);
                // The page cache keeps each row's original show state under preset name plus page
                // ID; the key is removed after reading, so a later call does not compare the same
                // row again.
                String originStatus = pageCache.get(persetname + pageId);
                pageCache.remove(persetname + pageId);
                // A row counts only if an original state was cached and the current "isshow"
                // string differs; a true flag goes to the enabled list, a false one to the
                // disabled list.
                if(StringUtils.isNotEmpty(originStatus)
                        && !row.getString(ISSHOW).equals(originStatus)){
                    if(row.getBoolean(ISSHOW)){
                        openList.add(persetname);
                    }else{
                        closeList.add(persetname);
                    }
                }
            }
            if (!openList.isEmpty()) {
                // With number "R01" and presets a and b, the text reads "R01 a b , " followed by
                // the open or show item name, ";", the enable name and the success name.
                String openResult = String.format("%s %s , %s;%s%s",
                        view.getModel().getDataEntity().getString("number"),
                        Joiner.on(" ").join(openList),
                        open ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.ENABLE.getName(),
                        ResultStatusEnum.SUCCESS.getName());
                // The open flag picks the op name, ISOPEN or ISSHOW, for both the enable and the
                // disable entries.
                OperationLogUtil.writeOperationLog(view.getParentView(), open ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        openResult, modelId);
            }
            if (!closeList.isEmpty()) {
                // Same layout as the enable entry, with the disable item name in place of the
                // enable name.
                String closeResult = String.format("%s %s , %s;%s%s",
                        view.getModel().getDataEntity().getString("number"),
                        Joiner.on(" ").join(closeList),
                        open ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        OpItemEnum.DISABLE.getName(),
                        ResultStatusEnum.SUCCESS.getName());
                OperationLogUtil.writeOperationLog(view.getParentView(), open ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
                        closeResult, modelId);
            }
        }
    }
}
