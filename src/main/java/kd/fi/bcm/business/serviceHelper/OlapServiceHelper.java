/*
 * Manages the lifecycle of multidimensional cubes and their metadata through OLAP commands,
 * including cubes, dimensions, measures, members, aggregation factors, lock scopes and shield
 * rules. It also saves cell data to cubes and reads it back. Nearly every operation builds a
 * command object, opens a connection from getOlapConnection, executes the command and closes the
 * connection in a finally block. Most member-level metadata changes go through executeCommand or
 * executeUpdateMetadata, which add audit data and tracing; executeCommand also clears member and
 * dimension caches. Sandbox cubes, detected through OlapSandBoxContext, get routed connections and
 * skip cache clearing, monitoring and flow-control checks. Server-version gates decide whether
 * source and lock measures, data lock and IC versioning may be turned on.
 */
package kd.fi.bcm.business.serviceHelper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.olap.backup.DirectFile;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleBlackListMetadataItem;
import kd.bos.olap.dataSources.AggShieldRuleDataPartitionMetadataItem;
import kd.bos.olap.dataSources.BackupCommandInfo;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.RecoveryCommandInfo;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.dataSources.SliceScopeItemV2;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.EncryptUtils;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.olap.verify.OlapDataVerifyServiceHelper;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.script.AggScriptBuilder;
import kd.fi.bcm.business.sql.CellSetResultSet;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetReader;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.OlapConstant;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.ClassUtil;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.DatasourceModel;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ComputingEngine;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;
import kd.fi.bcm.spread.common.util.exception.MDQueryException;
import kd.sdk.annotation.SdkDeprecated;

import kotlin.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

/**
 * Static-only helper; it holds no per-instance state, and the only shared state is the logger and
 * the fixed dimension order used when building lock scopes.
 */
public final class OlapServiceHelper {
    /**
     * Cube property key that createCubeSchemes sets to "true" on every newly created cube.
     */
    public static final String IS_UPGRADE_DYNA_COMPUTING = "is_dynamic";
    /**
     * 动态期间其他
     */
    public static final String OTHER = "other";
    //多维库包含月份规则名称
    public static final String EXCLUDEMONTHS = "ExcludeMonths";

    /**
     * Fixed leading order of dimensions inside a lock scope filter; sortDimMap places these first
     * in this order and sorts any others by name after them.
     */
    private static final List<String> DIM_ORDER = Lists.newArrayList("Scenario", "Year", "Period", "Currency", "Entity");
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OlapServiceHelper.class);

    /**
     * Creates the cube named by the model's number, then the default money measure, then the
     * optional source and lock measures as int64 measures. The version gate runs after the cube
     * and money measure already exist, so a model rejected by the gate still has them. When lock
     * measure is on, the money measure is locked read-only, and so is the source measure if that
     * is also on. The measure cache is cleared last so later reads see the new measure set.
     */
    public static void createCubeSchemes(DynamicObject model) {
        String cube = model.getString("number");
        checkCubeCatalogIsNotNull(cube);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cube);
        // 加上租户号,多维库显示对应的体系
        cmd.getProperties().set("caption", model.getString("name") + "(" + model.getString("shownumber") +"," + RequestContext.get().getTenantId() +")");
        cmd.getProperties().set(OlapServiceHelper.IS_UPGRADE_DYNA_COMPUTING, "true");
        executeCommand(cmd, cube);
        createMeasureSchemes(cube, false, FacTabFieldDefEnum.FIELD_MONEY.getField());

        // Source and lock measures both need a server that canAddMeasure accepts, that is major
        // version 9 with minor at least 6, or a major above 9. If either flag is set on an older
        // server, creation stops here with a business exception.
        if ((model.getBoolean("issourcemeasure") || model.getBoolean("islockmeasure")) && !canAddMeasure(model.getLong("datasource.id"))) {
            throw new KDBizException(ResManager.loadKDString("当前多维库版本不支持开启，请升级多维库到客户端版本2.8.8，服务端版本9.5.0及以上后再开启。",
                    "OlapServiceHelper_22", "fi-bcm-business"));
        }
        if (model.getBoolean("issourcemeasure")) {
            createMeasureSchemes(cube, true, FacTabFieldDefEnum.FIELD_SOURCE.getField());
        }

        // The lock measure is created before any measure is set read-only. Locking runs through
        // lockMeasure, which sends an alter command with a read-only expression.
        if (model.getBoolean("islockmeasure")) {
            createMeasureSchemes(cube, true, FacTabFieldDefEnum.FIELD_LOCK.getField());
            lockMeasure(cube, FacTabFieldDefEnum.FIELD_MONEY.getField(), true);
            if (model.getBoolean("issourcemeasure")) {
                lockMeasure(cube, FacTabFieldDefEnum.FIELD_SOURCE.getField(), true);
            }
        }
        // Drops the cached measure list for this cube; checkMeasure reads that cache, so without
        // this step the new measures would not be reported.
        AppCacheServiceHelper.clearMeasureCache(cube);

    }

    /**
     * Renames the cube caption to the same name(shownumber,tenantId) form used at creation. The
     * cube itself is identified by cubeName and its structure is left unchanged.
     */
    public static void updateCubeCaption(String cubeName, String modelName, String modelShowNumber) {
        checkCubeCatalogIsNotNull(cubeName);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cubeName);
        cmd.getProperties().set("caption", modelName + "(" + modelShowNumber +"," + RequestContext.get().getTenantId() + ")");
        executeCommand(cmd, cubeName);
    }

    /**
     * Creates a dimension under the cube and uses shortNumber as its alias. Dimensions in the
     * continuous list are flagged as continuous data. Preset dimensions are created with nulls
     * disallowed and no default member. Any other dimension gets a default member named
     * shortNumber followed by "None".
     */
    public static void createDimensionSchemes(String cubeCatalog, String dimNumber, String shortNumber) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeCatalog);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);
        // alias别名
        cmd.getProperties().set("alias", shortNumber);
        if (isContinuousDimension(dimNumber)) {
            //设置维度为连续类型
            cmd.setDimensionContinuousData(true);
        }
        //预设维成员新建维度都要加默认成员的
        boolean flag = isPreSetDefaultMember(dimNumber);
        // For example, a custom dimension with short number "CT" gets default member "CTNone".
        // Year, Entity and the other preset dimensions take the first branch instead, so no
        // default member is named for them.
        if (flag) {
            cmd.setAllowNull(false);
        } else {
            cmd.setDefaultMemberName(shortNumber + "None");
        }
        executeCommand(cmd, cubeCatalog);
    }

    /**
     * 同步维度的shortNumber到多维库
     *
     * @param cubeCatalog
     */
    public static void syncDimensionShortNumber2Cube(String cubeCatalog) {
        // Sends one alter command per dimension, setting its alias to the short number held in the
        // member cache. Because executeCommand only clears the dimension cache for non-alter
        // actions, this loop leaves that cache in place.
        MemberReader.getDimensionShortNumber2NumberMap(cubeCatalog).forEach((key, value) -> {
            MetadataCommandInfo cmd = new MetadataCommandInfo();
            cmd.setAction(CommandTypes.alter);
            cmd.setOwnerUniqueName(cubeCatalog);
            cmd.setMetadataType(MetadataTypes.Dimension);
            cmd.setName(value);
            // alias别名
            cmd.getProperties().set("alias", key);
            executeCommand(cmd, cubeCatalog);
        });
    }

    /**
     * Year, Period, Scenario, Currency, multi-GAAP, Version, data sort, Process and audit trail
     * dimensions are created as continuous-data dimensions. Year, Period, Scenario, multi-GAAP,
     * data sort and Process are also in isPreSetDefaultMember.
     */
    private static boolean isContinuousDimension(String dimNumber) {
        return DimTypesEnum.YEAR.getNumber().equals(dimNumber)
                || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)
                || DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
                || DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)
                || DimTypesEnum.MULTIGAAP.getNumber().equals(dimNumber)
                || DimTypesEnum.VERSION.getNumber().equals(dimNumber)
                || DimTypesEnum.DATASORT.getNumber().equals(dimNumber)
                || DimTypesEnum.PROCESS.getNumber().equals(dimNumber)
                || DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNumber);
    }

    /**
     * Dimensions that never receive a generated "None" default member when created through
     * createDimensionSchemes.
     */
    private static boolean isPreSetDefaultMember(String dimNumber) {
        return DimTypesEnum.ENTITY.getNumber().equals(dimNumber)
                || DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber)
                || DimTypesEnum.YEAR.getNumber().equals(dimNumber)
                || DimTypesEnum.PERIOD.getNumber().equals(dimNumber)
                || DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
                || DimTypesEnum.PROCESS.getNumber().equals(dimNumber)
                || DimTypesEnum.CHANGETYPE.getNumber().equals(dimNumber)
                || DimTypesEnum.MULTIGAAP.getNumber().equals(dimNumber)
                || DimTypesEnum.DATASORT.getNumber().equals(dimNumber);
    }

    /**
     * Drops a dimension from the cube. Because the metadata type is Dimension and the action is
     * not alter, executeCommand also clears the dimension cache for the cube.
     */
    public static void dropDimensionSchemes(String dimNumber, String cubeCatalog) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Dimension);
        cmd.setName(dimNumber);
        cmd.setOwnerUniqueName(cubeCatalog);

        executeCommand(cmd, cubeCatalog);
    }

    /**
     * Sandbox cubes are skipped entirely. Otherwise the whole common cache is invalidated first,
     * even when the cube or dimension is null. Per-dimension clearing is then published as
     * messages, so other nodes drop their member caches too.
     */
    public static void clearDimMemberCache(String cubeCatalog, String dimNumber) {
        if(isSandBoxCube(cubeCatalog)){
            return;
        }
        GlobalCacheServiceHelper.invalidateAnyCache(CacheTypeEnum.CommonCache);
        if (StringUtils.isNull(cubeCatalog) || StringUtils.isNull(dimNumber)) {
            return;
        }
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubeCatalog, dimNumber);
        // Entity changes also affect the template dispense cache and the internal-company and
        // my-company dimensions, so clear messages are published for those as well.
        if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            MQMessagePublisherServiceHelper.publishInvalidateTemplateDispense(cubeCatalog);
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubeCatalog, PresetConstant.INTERNALCOMPANY_DIM);
            MQMessagePublisherServiceHelper.publishClearDimMemberCache(cubeCatalog, PresetConstant.MYCOMPANY_DIM);
        }
    }

    /**
     * Clears the dimension short-number key, plus every common-cache and member-cache entry whose
     * key starts with the model number. Any cache key built with that prefix is therefore dropped,
     * including keys for other dimensions.
     */
    public static void clearDimensionCache(String modelNum) {
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("dim-number-short-" + modelNum);
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(modelNum);
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(modelNum);
    }

    /**
     * Drops the whole cube. executeCommand clears no caches for a Cube command, so callers must
     * clear member and dimension caches themselves if needed.
     */
    public static void dropCubeSchemes(String cubeCatalog) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName(cubeCatalog);
        executeCommand(cmd, cubeCatalog);
    }

    /**
     * Guard used before every schema command; null or empty cube codes are rejected with an
     * IllegalArgumentException before any connection is opened.
     */
    private static void checkCubeCatalogIsNotNull(String cubeCatalog) {
        if (StringUtils.isEmpty(cubeCatalog)) {
            throw new IllegalArgumentException(ResManager.loadKDString("创建cube方案时,提供的体系编码不能为空!", "OlapServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * Creates one measure per field name, each with its own command execution. With isInt true,
     * the data type is set to int64; otherwise it is left at the command default.
     */
    public static void createMeasureSchemes(String cubeCatalog, boolean isInt, String... measureFields) {
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        // A single command object is reused across iterations. Each pass overwrites the name, and
        // the int64 type once set stays set for the rest of the loop.
        for (String measure : measureFields) {
            cmd.setAction(CommandTypes.create);
            cmd.setMetadataType(MetadataTypes.Measure);
            cmd.setOwnerUniqueName(cubeCatalog);
            cmd.setName(measure);
            if (isInt) {
                cmd.setDataType(OlapDataTypes.int64);
            }
            executeCommand(cmd, cubeCatalog);
        }

    }

    /**
     * Marks a measure read-only (lock true) or writable through the read-only expression helper,
     * then executes it as an alter on the measure.
     */
    public static void lockMeasure(String modelNum, String measure, boolean lock) {
        checkCubeCatalogIsNotNull(modelNum);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Measure);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setName(measure);
        OlapCommandUtil.setReadonlyExpression(cmd, lock);
        executeCommand(cmd, modelNum);
    }

    /**
     * 锁定数据范围
     *
     * @param modelNum 库编码
     */
    public static void createLockDataScope(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        // Creates lock rules on the cube, one SliceScopeItemV2 per map key, where the key is the
        // scope name and the value maps dimension numbers to member arrays. A null or empty map is
        // a no-op. All scopes go in one create command.
        checkCubeCatalogIsNotNull(modelNum);
        if (lockDimScopes == null || lockDimScopes.isEmpty()) {
            return;
        }
        // Dimension filters are added in sortDimMap order, so the same logical scope always
        // produces filters in the same sequence regardless of the input map's iteration order.
        List<SliceScopeItemV2> scopeItemList = lockDimScopes.entrySet().stream().map(kv -> {
            SliceScopeItemV2 scopeItem = new SliceScopeItemV2(kv.getKey());
            sortDimMap(kv.getValue()).forEach(scopeItem::addFilter);
            return scopeItem;
        }).collect(Collectors.toList());

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.CubeLockRule);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setAction(CommandTypes.create);
        cmd.getItems().addAll(scopeItemList);
        executeCommand(cmd, modelNum);
    }

    /**
     * Drops lock rules by name only; each scope item is built with no filters. A null or empty set
     * does nothing.
     */
    public static void dropLockDataScope(String modelNum, Set<String> scopeNames) {
        checkCubeCatalogIsNotNull(modelNum);
        if (scopeNames == null || scopeNames.isEmpty()) {
            return;
        }
        List<SliceScopeItemV2> scopeItemList = scopeNames.stream().map(SliceScopeItemV2::new).collect(Collectors.toList());

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.CubeLockRule);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setAction(CommandTypes.drop);
        cmd.getItems().addAll(scopeItemList);
        executeCommand(cmd, modelNum);
    }

    /**
     * Replaces the filters of existing lock rules with an alter command. The per-scope building is
     * the same as in createLockDataScope, so a null member array is passed through as is.
     */
    public static void updateLockDataScope(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        checkCubeCatalogIsNotNull(modelNum);
        if (lockDimScopes == null || lockDimScopes.isEmpty()) {
            return;
        }
        List<SliceScopeItemV2> scopeItemList = lockDimScopes.entrySet().stream().map(kv -> {
            SliceScopeItemV2 socpeItem = new SliceScopeItemV2(kv.getKey());
            sortDimMap(kv.getValue()).forEach(socpeItem::addFilter);
            return socpeItem;
        }).collect(Collectors.toList());

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.CubeLockRule);
        cmd.setOwnerUniqueName(modelNum);
        cmd.setAction(CommandTypes.alter);
        cmd.getItems().addAll(scopeItemList);
        executeCommand(cmd, modelNum);
    }

    /**
     * Adds members to existing lock rules rather than replacing them. This is a create command
     * marked with the append-member property, so only the listed members are added to each named
     * scope.
     */
    public static void addLockDataScopeMember(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        checkCubeCatalogIsNotNull(modelNum);
        if (lockDimScopes == null || lockDimScopes.isEmpty()) {
            return;
        }
        List<SliceScopeItemV2> scopeItemList = lockDimScopes.entrySet().stream().map(kv -> {
            SliceScopeItemV2 scopeItem = new SliceScopeItemV2(kv.getKey());
            // A null member array becomes an empty array here, so each listed dimension still
            // appears in the filter with no members added.
            sortDimMap(kv.getValue()).forEach((key, value) -> {
                if (value != null) {
                    scopeItem.addFilter(key, value);
                }
                else {
                    scopeItem.addFilter(key, new String[0]);
                }
            });
            return scopeItem;
        }).collect(Collectors.toList());

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.CubeLockRule);
        cmd.setOwnerUniqueName(modelNum);
        // This property turns the create command into an append on the named rules; without it the
        // command would be a plain rule creation.
        cmd.getProperties().set("dataLockAppendMember", "true");
        cmd.setAction(CommandTypes.create);
        cmd.getItems().addAll(scopeItemList);
        executeCommand(cmd, modelNum);
    }

    /**
     * Mirror of addLockDataScopeMember. It sends a drop command carrying the remove-member
     * property, so only the listed members leave each scope and null arrays again become empty
     * ones.
     */
    public static void dropLockDataScopeMember(String modelNum, Map<String, Map<String, String[]>> lockDimScopes) {
        checkCubeCatalogIsNotNull(modelNum);
        if (lockDimScopes == null || lockDimScopes.isEmpty()) {
            return;
        }
        List<SliceScopeItemV2> scopeItemList = lockDimScopes.entrySet().stream().map(kv -> {
            SliceScopeItemV2 scopeItem = new SliceScopeItemV2(kv.getKey());
            sortDimMap(kv.getValue()).forEach((key, value) -> {
                if (value != null) {
                    scopeItem.addFilter(key, value);
                }
                else {
                    scopeItem.addFilter(key, new String[0]);
                }
            });
            return scopeItem;
        }).collect(Collectors.toList());

        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setMetadataType(MetadataTypes.CubeLockRule);
        cmd.setOwnerUniqueName(modelNum);
        cmd.getProperties().set("dataLockRemoveMember", "true");
        cmd.setAction(CommandTypes.drop);
        cmd.getItems().addAll(scopeItemList);
        executeCommand(cmd, modelNum);
    }

    /**
     * Calls the server function that lists lock rule names for the cube and returns its
     * "scopeNames" value as raw text. Any failure is logged and rethrown as a business exception
     * with the original message.
     */
    public static String queryLockScope(String modelNum) {
        checkCubeCatalogIsNotNull(modelNum);
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("cubeName", modelNum);
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeDataLockRuleNames", propertyBag);
        try (OlapConnection conn = getOlapConnection(modelNum)) {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
            PropertyBag retPropertyBag = cmd.executeFunction();
            return retPropertyBag.get("scopeNames");
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Returns the raw "scope" text of one lock rule named scopeName. Parsing is left to the
     * caller; failures become business exceptions.
     */
    public static String queryLockScopeDetail(String modelNum, String scopeName) {
        checkCubeCatalogIsNotNull(modelNum);
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("cubeName", modelNum);
        propertyBag.set("name", scopeName);
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeDataLockRule", propertyBag);
        try (OlapConnection conn = getOlapConnection(modelNum)) {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
            PropertyBag retPropertyBag = cmd.executeFunction();
            return retPropertyBag.get("scope");
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 对维度按照固定顺序排序，其余维度按编码排序，供SliceScopeItemV2使用
     *
     * @param dimScopeMap
     * @return
     */
    private static LinkedHashMap<String, String[]> sortDimMap(Map<String, String[]> dimScopeMap) {
        // Returns a new insertion-ordered map: DIM_ORDER dimensions first, then the remaining keys
        // sorted by name. For example, keys {Account, Entity, Year, Audit} come out as Year,
        // Entity, Account, Audit. Null or empty input yields an empty map.
        LinkedHashMap<String, String[]> result = new LinkedHashMap<>(6);
        if (dimScopeMap == null || dimScopeMap.isEmpty()) {
            return result;
        }
        Set<String> dimSets = new HashSet<>(dimScopeMap.keySet());
        for (String dimNum : DIM_ORDER) {
            if (dimSets.remove(dimNum)) {
                result.put(dimNum, dimScopeMap.get(dimNum));
            }
        }
        if (!dimSets.isEmpty()) {
            dimSets.stream().sorted().forEach(e -> result.put(e, dimScopeMap.get(e)));
        }
        return result;
    }

    /**
     * Overload chain: the defaults are monitoring on, currency handling on, an empty combine-type
     * list, and status checking on.
     */
    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog) {
        return saveData(info, cellSets, cubeCatalog, true);
    }

    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean isNeedMonitorDataStatus) {
        return saveData(info, cellSets, cubeCatalog, isNeedMonitorDataStatus, true);
    }

    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency) {
        return saveData(info, cellSets, cubeCatalog, isNeedMonitorDataStatus, isNeedHandleCurrency, new ArrayList<>(16));
    }

    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, boolean checkStatus) {
        return saveData(info, cellSets, cubeCatalog, isNeedMonitorDataStatus, isNeedHandleCurrency, new ArrayList<>(16), checkStatus);
    }

    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, List<Integer> combineType) {
        return saveData(info, cellSets, cubeCatalog, isNeedMonitorDataStatus, isNeedHandleCurrency, combineType, true);
    }

    /**
     * Full save pipeline. It scales values by currency or to the OLAP scale, validates
     * cross-member combinations, writes through saveCore and then triggers data monitoring. Any
     * exception from saveCore or monitoring is logged with the failing coordinates and rethrown as
     * a business exception.
     */
    public static VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, List<Integer> combineType, boolean checkStatus) {
        VerifyResult vr = null;
        // With currency handling, values are scaled per the cube's currency rules; without it,
        // values are only brought to the OLAP storage scale.
        if (isNeedHandleCurrency) {
            CurrencyScaleHandler.handle(info, cellSets, cubeCatalog);
        } else {
            CurrencyScaleHandler.handleToOlapScale(info, cellSets);
        }
        // The combination check runs before anything is written, so invalid member combinations
        // fail before a connection is opened.
        OlapDataVerifyServiceHelper.checkCrossMembEffective(info, cellSets, cubeCatalog, combineType);
        try {
            vr = saveCore(info, cellSets, cubeCatalog, checkStatus);
            // Monitoring only happens for a non-sandbox cube and only when cells remain after
            // saveCore's filtering; an empty cell set triggers no monitoring.
            if (isNeedMonitorDataStatus && cellSets.getCount() > 0 && !isSandBoxCube(cubeCatalog)) {
                DataMonitorServiceHelper.dataMonitor(info, cubeCatalog, cellSets);
            }
            return vr;
        } catch (Exception e) {
            //错误日志记录
            Map<String, String> cellDim = new HashMap<>(16);
            // Builds a coordinate map for the error log from the fixed dimensions plus the free
            // dimensions of the money-measure entries. Each entry overwrites the same keys, so
            // only the last cell's free coordinates survive in the log. Failures here are logged
            // and never hide the original exception.
            try {
                //固定坐标
                for (FixedDimension fixedDimension : info.getFixedDimensions()) {
                    cellDim.put(fixedDimension.getName(), fixedDimension.getValue());
                }
                //自由维
                List<String> dims = info.getDimensions();
                String fMoney = FacTabFieldDefEnum.FIELD_MONEY.getField();
                for (String measure : info.getMeasures()) {
                    Iterator<Pair<MembersKey, Object>> it = cellSets.getMetricEntries(fMoney);
                    while (it.hasNext()) {
                        Pair<MembersKey, Object> entry = it.next();
                        MembersKey key = entry.getFirst();
                        for (int i = 0; i < dims.size(); i++) {
                            cellDim.put(dims.get(i), key.get(i).toString());
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
            } finally {
                logger.info("saveData Error: \n" + cellDim);
            }

            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap保存失败，%s", "OlapServiceHelper_1", "fi-bcm-business", new Object[0]), e.getMessage()));
        }
    }

    /**
     * Writes the cell set through an OlapDataWriter. An empty set returns null without connecting.
     * The verify result is returned only when status checking ran; otherwise the result is null.
     */
    private static VerifyResult saveCore(SaveCommandInfo info, CellSet cellSets, String cubeCatalog, boolean checkStatus) {
        VerifyResult vr = null;
        if (cellSets.getCount() <= 0) {
            return vr;
        }
        OlapDataWriter writer = null;
        // This step can change the cell set before the flow-control check, which is why the count
        // is checked again afterwards.
        OlapDataVerifyServiceHelper.handleCellSetAndCheck(info, cellSets);

        // Flow-control verification is skipped for sandbox cubes or when checkStatus is false, and
        // vr then stays null.
        if (checkStatus && !isSandBoxCube(cubeCatalog)) {
            vr = OlapDataVerifyServiceHelper.verifyDataFlowControl(info, cellSets, cubeCatalog);
        }
        // Verification may have removed every cell. In that case nothing is written and the verify
        // result is still returned to the caller.
        if (cellSets.getCount() <= 0) {
            return vr;
        }
        // Audit information is attached to the save command before the connection opens, so it
        // travels with the command.
        OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeCatalog, null, info);
        OlapConnection conn = getOlapConnection(cubeCatalog);
        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, info);
            OlapComTraceUtil.setTraceId(info, false);
            writer = cmd.CreateWriter();
            try (MemSpanTrace span = MemSpanTrace.create("olap", "save");
                 TraceSpan ts = Tracer.create("olap", "save");
                 Auditable audit = Audit.audit("olap_cost", "save", info)) {

                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", info.toString());
                }
                ts.addTag("route", cubeCatalog);
                ts.addTag("count", String.valueOf(cellSets.getCount()));

                // Non-sandbox saves are checked for the source setting before Save writes the
                // cells.
                if (!isSandBoxCube(cubeCatalog)) {
                    OlapCommandUtil.checkIsSetSource(cubeCatalog, info);
                }
                cellSets.Save(writer);
            }
        } finally {
            // The connection is closed before the writer, and each is closed only if it was
            // obtained, so an early failure in Open leaves the writer null.
            if (conn != null) {
                conn.Close();
            }
            if (writer != null) {
                writer.close();
            }
        }
        return vr;
    }

    /**
     * Decided per cube by the thread's sandbox context; the same test gates cache clearing,
     * monitoring and flow-control checks throughout this class.
     */
    public static boolean isSandBoxCube(String cubeNum) {
        return OlapSandBoxContext.get().isSandboxEnv(cubeNum);
    }

    /**
     * Runs a select inside trace and audit spans and returns the rows as a map. The SQL text is
     * tagged only when OLAP tracing is on, and the row count is always tagged.
     */
    @SDKMark(description = "")
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubeCatalog) {
        try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
             TraceSpan ts = Tracer.create("olap", "query");
             Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
            if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                ts.addTag("sql", queryInfo.toString());
            }
            ts.addTag("route", cubeCatalog);

            Map<String, Object> result = queryDataCore(queryInfo, cubeCatalog);
            ts.addTag("count", String.valueOf(result.size()));
            return result;
        }
    }

    /**
     * Same tracing wrapper as queryData, but it returns the MDResultSet itself instead of the map
     * form.
     */
    public static MDResultSet queryMDResultSet(SelectCommandInfo queryInfo, String cubeCatalog) {
        try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
             TraceSpan ts = Tracer.create("olap", "query");
             Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
            if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                ts.addTag("sql", queryInfo.toString());
            }
            ts.addTag("route", cubeCatalog);

            MDResultSet result = queryDataResultSet(queryInfo, cubeCatalog);
            ts.addTag("count", String.valueOf(result.getCount()));
            return result;
        }
    }

    /**
     * A null result set becomes an empty map. Otherwise rows are keyed through asMap using "|"
     * with the query's dimension list.
     */
    private static Map<String, Object> queryDataCore(SelectCommandInfo queryInfo, String cubeCatalog) {
        MDResultSet rs = queryDataResultSet(queryInfo, cubeCatalog);
        return rs == null ? new HashMap<>(16) : rs.asMap("|", queryInfo.getDimensions());
    }

    /**
     * Converts a SelectCommandInfo into an SQLBuilder: dimensions, filters, measures, top, the
     * exclude-dynamic flag and the dynamic-member flag. It then runs the query through the
     * single-measure queryData path.
     */
    private static MDResultSet queryDataResultSet(SelectCommandInfo queryInfo, String cubeCatalog) {
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(queryInfo.getDimensions().toArray(new String[0]));
        if (queryInfo.getFilter() != null) {
            queryInfo.getFilter().forEach(f -> sql.addFilter(f.getName(), f.getValues().toArray(new String[0])));
        }
        sql.addMeasures(queryInfo.getMeasures().toArray(new String[0]));
        sql.setTop(queryInfo.getTop());
        sql.setExcludeDynaData(queryInfo.getExcludeDynamicCalcResult());
        sql.setIncludeDynamicMemberWhenNullFilter(queryInfo.getIncludeDynamicMemberWhenNullFilter());

        // queryData(sql) passes multiMeasure false, so only the first measure of queryInfo is
        // actually queried.
        return queryData(sql);
    }

    /**
     * Single-measure shortcut for queryData(sql, false).
     */
    @SdkDeprecated
    @SDKMark
    public static MDResultSet queryData(SQLBuilder sql) {
        return queryData(sql, false);
    }

    /**
     * Builds a result set locally through MDResultSet.makeup from the builder and the given
     * dimensions, without contacting the OLAP server.
     */
    public static MDResultSet madeUpData(SQLBuilder sql, List<String> carsdim) {
        MDResultSet rs = new MDResultSet();
        rs.makeup(sql, carsdim);
        return rs;
    }

    /**
     * Opens a reader for the query and returns it unconsumed: element 0 is the OlapDataReader and
     * element 1 is the open connection. The caller owns both and must close them. On failure the
     * error is wrapped in MDQueryException with the cause kept.
     */
    public static Object[] queryDataToReader(SQLBuilder sql) {
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());
        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        Object[] result = new Object[2];
        OlapConnection conn = null;
        try {

            conn = getOlapConnection(sql.getCubecatalog());
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            result[0] = cmd.ExecuteReader();
            // The connection is returned rather than closed because the reader still streams from
            // it.
            result[1] = conn;
            try (TraceSpan ts = Tracer.create("olap", "query");
                 Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
            }
            return result;
        } catch (Throwable e) {
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_3", "fi-bcm-business", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 删除mds维度成员
     *
     * @param cubeCatalog
     * @param dimNum
     * @param memNum
     */
    public static void dropDimensionMember(String cubeCatalog, String dimNum, String memNum) {
        // Single-member form of the forced drop. A member that is absent from the cube is skipped
        // silently.
        batchDropDimensionMembersForce(cubeCatalog, dimNum, Lists.newArrayList(memNum));
    }

    /**
     * 批量删除mds维度成员
     *
     * @param cubeCatalog
     * @param dimNum
     * @param members
     */
    public static void batchDropDimensionMembers(String cubeCatalog, String dimNum, Collection<String> members) {
        // Same as batchDropDimensionMembersForce; members still referenced by rows are dropped
        // too.
        batchDropDimensionMembersForce(cubeCatalog, dimNum, members);
    }

    /**
     * 删除OLAP维度成员，成员被引用也可以删除
     *
     * @param cubeCatalog
     * @param dimNum
     * @param memNum
     */
    public static void dropDimensionMemberForce(String cubeCatalog, String dimNum, String memNum) {
        batchDropDimensionMembersForce(cubeCatalog, dimNum, Lists.newArrayList(memNum));
    }

    /**
     * 删除OLAP维度成员，通过参数allowDropMemberWhenRowReferenced=true
     * rowEffectively中的成员也可以删除
     *
     * @param cubeCatalog
     * @param dimNum
     * @param members
     */
    public static void batchDropDimensionMembersForce(String cubeCatalog, String dimNum, Collection<String> members) {
        // Empty or null input returns before the cube check, so an empty cube code with no members
        // raises nothing. Otherwise one drop command is sent for the members that exist in OLAP.
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        checkCubeCatalogIsNotNull(cubeCatalog);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.drop);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeCatalog + "." + dimNum);
        cmd.getProperties().set("allowDropMemberWhenRowReferenced", "true");
        // Members absent from the cube are filtered out, because dropping them would make the
        // command fail. If none remain, no command is sent.
        Set<String> notExistMemberSet = batCheckMemberIsExistOlap(dimNum, members.toArray(new String[0]), cubeCatalog);

        for (String name : members) {
            if (!notExistMemberSet.contains(name)) {
                MemberMetadataItem memeber = new MemberMetadataItem();
                memeber.setName(name);
                cmd.getItems().add(memeber);
            }
        }
        if (!cmd.getItems().isEmpty()) {
            executeCommand(cmd, cubeCatalog);
        }
    }

    /**
     * Executes a metadata command with audit data and tracing. It then keeps caches and dependent
     * metadata in step: member commands clear the dimension's member cache, Entity member creation
     * sets up parent-child aggregation, and dimension create or drop clears the dimension cache.
     * Errors become business exceptions. Account scale cleanup runs only after success.
     */
    protected static void executeCommand(MetadataCommandInfo cmd, String modelNum) {
        OlapConnection conn = null;
        OlapEnhancementHelper.enhanceOlapCommandWithAudit(modelNum, null, cmd);
        try {
            conn = getOlapConnection(modelNum);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            try (MemSpanTrace span = MemSpanTrace.create("olap", "executeNonQuery");
                 TraceSpan ts = Tracer.create("olap", "executeNonQuery");
                 Auditable audit = Audit.audit("olap_cost", "executeNonQuery", cmd)) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", cmd.toString());
                }
                ts.addTag("route", modelNum);
                olapCommand.executeNonQuery();

                // Member commands carry an owner of the form cube.dimension. Only owners starting
                // with this cube are post-processed.
                String ownerUniqueName = cmd.getOwnerUniqueName();
                if (StringUtils.isNotEmpty(ownerUniqueName) && ownerUniqueName.startsWith(modelNum) && cmd.getMetadataType() == MetadataTypes.Member) {
                    // For example, owner "M01.Entity" with model "M01" gives dimNum "Entity",
                    // because the dot after the model code is skipped.
                    String dimNum = ownerUniqueName.substring((modelNum.length() + 1));
                    OlapServiceHelper.clearDimMemberCache(modelNum, dimNum);
                    // 新增成员初始化存储方式为动态汇总
                    if (CommandTypes.create == cmd.getAction() && PresetConstant.ENTITY_DIM.equals(dimNum)) {
                        if (StringUtils.isNotEmpty(cmd.getName())) {
                            String name = cmd.getName();
                            // A created Entity member named like "P1_C2" becomes dynamically
                            // calculated and gets an aggregation factor on itself for member "C2"
                            // with operator 1. This is the same parent_child naming
                            // repairEntityWithParentFactor builds.
                            if (name.contains("_")) {
                                OlapServiceHelper.alterMemberStorageType(modelNum, dimNum, name, MemberStorageTypes.DynamicCalc);
                                OlapServiceHelper.createAggFactor(modelNum, dimNum, name.split("_")[1], 1, name);
                            }

                        } else if (CollectionUtils.isNotEmpty(cmd.getItems())) {
                            // Batch form of the single-name case. Every created item whose name
                            // contains "_" is switched to dynamic calculation and given one factor
                            // for the part after the first underscore, in two batched updates.
                            final Map<String, MemberStorageTypes> storageTypeMap = new HashMap<>(cmd.getItems().size());
                            final Map<String, List<AggFactorMetadataItem>> aggMap = new HashMap<>(cmd.getItems().size());
                            cmd.getItems().forEach(item -> {
                                final String itemName = item.getName();
                                if (itemName != null && itemName.contains("_")) {
                                    storageTypeMap.put(itemName, MemberStorageTypes.DynamicCalc);
                                    aggMap.put(itemName, Collections.singletonList(OlapUtils.createAggFactorMetadataItem(itemName.split("_")[1], 1)));
                                }
                            });

                            if (!storageTypeMap.isEmpty()) {
                                OlapServiceHelper.batchAlterMemberStorageType(modelNum, dimNum, storageTypeMap);
                                OlapServiceHelper.batchRepairAggFactor(modelNum, dimNum, aggMap);
                            }
                        }
                    }
                }

                // Dimension create or drop changes the dimension list, so the dimension cache is
                // cleared; alter commands such as alias changes leave it.
                if (cmd.getMetadataType() == MetadataTypes.Dimension && CommandTypes.alter != cmd.getAction()) {
                    OlapServiceHelper.clearDimensionCache(modelNum);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
        // Runs only if execution did not throw, because the catch block rethrows, so scale rows
        // are never deleted for a failed drop.
        deleteScale(cmd, modelNum);
    }


    /**
     * 删除AccountScale信息
     *
     * @param cmd
     * @param cubeCatalog
     */
    private static void deleteScale(MetadataCommandInfo cmd, String cubeCatalog) {
        // Acts only on member drops in an owner ending with ".Account". It deletes the
        // bcm_accountscale rows of this model whose account number is one of the dropped member
        // names.
        if (!(CommandTypes.drop == cmd.getAction() && (MetadataTypes.Member == cmd.getMetadataType()) &&
                cmd.getOwnerUniqueName().endsWith(".Account"))) {
            return;
        }

        Long modelid = MemberReader.findModelIdByNum(cubeCatalog);
        List<String> accountList = new ArrayList<>(cmd.getItems().size());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", modelid));

        for (MetadataItem item : cmd.getItems()) {
            accountList.add(item.getName());
        }

        qfBuilder.add(new QFilter("accountnumber", "in", accountList));

        DeleteServiceHelper.delete("bcm_accountscale", qfBuilder.toArray());
    }

    /**
     * 立项组织和其重分类主体挂接父节点
     *
     * @param cubeName
     * @param involvedNumbers
     */
    public static void repairEntityWithParentFactor(String cubeName, Set<String> involvedNumbers) {
        // For every non-leaf, non-shared Entity node whose direct child is in involvedNumbers, it
        // prepares a member named parent_child with a single factor on that child, operator 1. For
        // example, parent P1 with children C1 and C2 and involved {C2} yields "P1_C2" -> [C2, 1].
        final Map<String, List<AggFactorMetadataItem>> numberAggFactsMap = new HashMap<>(16);

        MemberReader.getAllNodeByDimNum(PresetConstant.ENTITY_DIM, cubeName).forEach(e -> {
            // 只处理非叶子、非共享节点
            if (!e.isLeaf() && !e.isShare()) {
                e.getChildren().forEach(c -> {
                    if (involvedNumbers.contains(c.getNumber())) {
                        AggFactorMetadataItem aggFactorMetadataItem = OlapUtils.createAggFactorMetadataItem(c.getNumber(), 1);
                        List<AggFactorMetadataItem> factorList = Collections.singletonList(aggFactorMetadataItem);
                        String withParentEntity = e.getNumber() + "_" + c.getNumber();
                        numberAggFactsMap.put(withParentEntity, factorList);
                    }
                });
            }
        });

        if (!numberAggFactsMap.isEmpty()) {
            // First try assumes the members exist and sets them dynamic before repairing factors.
            // If anything fails, the members are created and the factors repaired again, but the
            // storage type is not re-sent in that path.
            try {
                batchAlterMemberStorageType(cubeName, PresetConstant.ENTITY_DIM,
                        numberAggFactsMap.keySet().stream().collect(Collectors.toMap(x -> x, x -> MemberStorageTypes.DynamicCalc)));
                batchRepairAggFactor(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap);
            } catch (Throwable e) {
                batchCreateDimensionMembers(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap.keySet().toArray(new String[0]));
                batchRepairAggFactor(cubeName, PresetConstant.ENTITY_DIM, numberAggFactsMap);
            }
        }
    }

    /**
     * Collects the adjustment process members ADJ, TADJ, EJE (or EJE's children when it is not a
     * leaf), CCADJ and CADJ. For each one it looks up the shield rule keyed on the Entity short
     * number and saves it for that member.
     */
    public static void setProcessShieldRule(String cubeName) {
        List<IDNumberTreeNode> processes = new ArrayList<>(8);
        long modelId = MemberReader.findModelIdByNum(cubeName);
        //ADJ
        IDNumberTreeNode adj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "ADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != adj) {
            processes.add(adj);
        }
        //TADJ
        IDNumberTreeNode TADJ = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "TADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != TADJ) {
            processes.add(TADJ);
        }
        //EJE
        IDNumberTreeNode eje = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "EJE");
        // EJE is not checked against NotFoundTreeNode like the others; a leaf EJE is used
        // directly, otherwise its direct children take its place.
        if (eje.isLeaf()) {
            processes.add(eje);
        } else {
            eje.getChildren().forEach(e -> processes.add(e));
        }
        //CCadj
        IDNumberTreeNode ccadj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "CCADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != ccadj) {
            processes.add(ccadj);
        }
        //CADJ
        IDNumberTreeNode cadj = MemberReader.findMemberByNumber(cubeName, PresetConstant.PROCESS_DIM, "CADJ");
        if (IDNumberTreeNode.NotFoundTreeNode != cadj) {
            processes.add(cadj);
        }
        // A new ShieldRuleBulider is created for each process member; each gets the rule id for
        // its own dimension id and saves member id with that rule.
        processes.forEach(p -> {
            ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
            long srid = srb.getShieldRule(p.getDimId(), DimTypesEnum.ENTITY.getShortNumber());
            srb.save(p.getDimId(), p.getId(), srid);
        });
    }

    /**
     * Returns false without doing anything when the member already exists (case-insensitive), and
     * true after creating it. Creating an Entity member also drops the template dispense cache
     * first.
     */
    public static boolean createMember(String cubeName, String dimNumber, String member) {
        checkCubeCatalogIsNotNull(cubeName);
        if (batCheckMemberIsExistOlap(dimNumber, new String[]{member}, cubeName).isEmpty()) {
            return false;
        }
        if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            AppCacheServiceHelper.removeTemplateDispenseCache(cubeName);
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeName + "." + dimNumber);
        cmd.setName(member);
        executeCommand(cmd, cubeName);
        return true;
    }

    /**
     * Creates the member and its aggregation factor under parentNumber, with alternates tried in
     * order. New member: create the factor, and alter it if the create fails. Existing member:
     * alter the factor first, and create it if the alter fails.
     */
    @SdkDeprecated
    public static void createMember(String cubeName, String dimNumber, String member, int aggOprt, String parentNumber) {
        if (OlapServiceHelper.createMember(cubeName, dimNumber, member)) {
            try {
                OlapServiceHelper.createAggFactor(cubeName, dimNumber, member, aggOprt, parentNumber);
            } catch (KDBizException e) {
                OlapServiceHelper.handleAggFactor(cubeName, dimNumber, parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member, aggOprt)), CommandTypes.alter);
            }
        } else {
            try {
                OlapServiceHelper.handleAggFactor(cubeName, dimNumber, parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(member, aggOprt)), CommandTypes.alter);
            } catch (KDBizException e) {
                OlapServiceHelper.createAggFactor(cubeName, dimNumber, member, aggOprt, parentNumber);
            }
        }
    }

    /**
     * Ensures the dimension exists, then creates only the members not yet in OLAP in a single
     * command with the "None" default member name. If every member already exists, no member
     * command is sent.
     */
    public static void batchCreateDimensionSchemes(String cubeName, String dimension, String dimShortNumber, String[] members) {
        OlapServiceHelper.createDimensionSchemes(cubeName, dimension, dimShortNumber);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setDefaultMemberName(dimShortNumber + "None");
        // Existence is checked case-insensitively, so "acc1" is treated as present when OLAP holds
        // "ACC1".
        Set<String> notExistsMem = batCheckMemberIsExistOlap(dimension, members, cubeName);
        if (CollectionUtils.isNotEmpty(notExistsMem)) {
            notExistsMem.forEach(mem -> {
                MemberMetadataItem metadataItem = new MemberMetadataItem();
                metadataItem.setName(mem);
                cmd.getItems().add(metadataItem);
            });
            executeCommand(cmd, cubeName);
        }
    }


    /**
     * Tuple fields are member (p1), aggregation operator (p2) and parent (p3). Missing members are
     * created in batches, then factors are created per parent. For an IC-version dimension, the
     * internal-company tags are also created before the factors.
     */
    public static void batchCreateDimensionSchemes(String cubeName, String dimension, String dimShortNumber, List<Tuple<String, Integer, String>> tupleList) {
        OlapServiceHelper.createDimensionSchemes(cubeName, dimension, dimShortNumber);
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setDefaultMemberName(dimShortNumber + "None");

        String[] members = new String[tupleList.size()];
        for (int i = 0; i < tupleList.size(); i++) {
            members[i] = tupleList.get(i).p1;
        }
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
        List<MemberMetadataItem> metadataItems = new ArrayList<>(notExistsMember.size());
        notExistsMember.forEach(mem -> {
            MemberMetadataItem metadataItem = new MemberMetadataItem();
            metadataItem.setName(mem);
            metadataItems.add(metadataItem);
        });
        // 每批次5000个
        if (!metadataItems.isEmpty()) {
            // Members are sent 5000 per command. The shared command is filled, executed and
            // emptied each batch, so 12000 new members produce three commands of 5000, 5000 and
            // 2000.
            BatchProcessHelper.batchConsume(new ArrayList<>(metadataItems), 5000, batchBetadataItems -> {
                //创建维度成员
                cmd.getItems().addAll(batchBetadataItems);
                executeCommand(cmd, cubeName);
                cmd.getItems().clear();
            });
        }

        //创建聚合因子
        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
        List<String> ignores = Arrays.asList("Entity", "RatePreset");

        // Groups factors by parent. Members named "Entity" or "RatePreset" are never added as
        // factors, but their parent key is still stored, possibly with an empty list that is then
        // sent to createAggFactor.
        tupleList.forEach(t -> {
            if (StringUtils.isNotEmpty(t.p3)) {
                List<AggFactorMetadataItem> l = map.getOrDefault(t.p3, new ArrayList<>(10));
                if (!ignores.contains(t.p1)) {
                    l.add(OlapUtils.createAggFactorMetadataItem(t.p1, t.p2));
                }
                map.put(t.p3, l);
            }
        });

        // IC-version dimensions get the three preset tags created on the internal-company
        // dimension before the factors are handled.
        if (ICVersionServiceHelper.isICVersion(cubeName, dimension)) {
            SlowEvolvingServiceHelper.createTags(cubeName, PresetConstant.INTERNALCOMPANY_DIM, new String[]{"internal", "external", "ICNone"});
        }

        for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
            createAggFactor(cubeName, dimension, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Creates only missing members, in one command, with no batching and no factors. If all
     * members already exist, it returns without connecting again.
     */
    public static void batchCreateDimensionMembers(String cubeName, String dimension, String[] members) {
        //创建维度成员
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
        if (notExistsMember.isEmpty()) {
            return;
        }
        notExistsMember.forEach(mem -> {
            MemberMetadataItem metadataItem = new MemberMetadataItem();
            metadataItem.setName(mem);
            cmd.getItems().add(metadataItem);
        });
        executeCommand(cmd, cubeName);
    }

    /**
     * Same member creation as the array form. Then all factors go through batchCreateAggFactors,
     * whether or not the members were new.
     */
    @SdkDeprecated
    public static void batchCreateDimensionMembers(String cubeName, String dimension, List<Tuple<String, Integer, String>> tupleList) {
        //创建维度成员
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setOwnerUniqueName(cubeName + "." + dimension);
        cmd.setMetadataType(MetadataTypes.Member);

        String[] members = new String[tupleList.size()];
        for (int i = 0; i < tupleList.size(); i++) {
            members[i] = tupleList.get(i).p1;
        }
        Set<String> notExistsMember = batCheckMemberIsExistOlap(dimension, members, cubeName);
        if (notExistsMember.isEmpty()) {
            return;
        }
        notExistsMember.forEach(mem -> {
            MemberMetadataItem metadataItem = new MemberMetadataItem();
            metadataItem.setName(mem);
            cmd.getItems().add(metadataItem);
        });
        executeCommand(cmd, cubeName);

        //创建聚合因子
        batchCreateAggFactors(cubeName, dimension, tupleList);
    }


    /**
     * Renames a member through executeCommand, so the member cache for the dimension is cleared
     * afterwards.
     */
    public static void alterMemberName(String cubeName, String dimension, String number, String newNumber) {
        //更新维度成员名称
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setOwnerUniqueName(cubeName + "." + dimension);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setName(number);
        cmd.setNewName(newNumber);
        executeCommand(cmd, cubeName);
    }


    /**
     * Groups factors by parent (p3) and creates each group in one command; tuples with a null
     * parent are ignored. If a group fails, each of its tuples is retried alone, and a single
     * create that fails falls back to an alter.
     */
    public static void batchCreateAggFactors(String cubeName, String dimension, List<Tuple<String, Integer, String>> tupleList) {
        if (tupleList == null) {
            return;
        }

        Map<String, List<AggFactorMetadataItem>> map = new HashMap<>(16);
        Map<String, List<Tuple<String, Integer, String>>> parentSourceMap = new HashMap<>(16);
        tupleList.forEach(t -> {
            if (t.p3 != null) {
                List<AggFactorMetadataItem> l = map.getOrDefault(t.p3, new ArrayList<>(10));
                l.add(OlapUtils.createAggFactorMetadataItem(t.p1, t.p2));
                map.put(t.p3, l);

                if (!parentSourceMap.containsKey(t.p3)) {
                    parentSourceMap.put(t.p3, new ArrayList<>(8));
                }
                parentSourceMap.get(t.p3).add(t);
            }
        });

        // The fallback chain goes batch create, then single create, then alter. Only the single
        // create's business exception is caught, so a failing alter propagates and stops the loop.
        for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
            try {
                //批量创建
                createAggFactor(cubeName, dimension, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                logger.error(ResManager.loadKDString("olap 更新元数据失败。", "OlapServiceHelper_19", "fi-bcm-business", new Object[0]), e);
                //批量转单条
                List<Tuple<String, Integer, String>> sameParentBatch = parentSourceMap.get(entry.getKey());
                for (Tuple<String, Integer, String> tuple : sameParentBatch) {
                    try {
                        //单条创建
                        createAggFactor(cubeName, dimension, tuple.p1, tuple.p2, tuple.p3);
                    } catch (KDBizException ex) {
                        logger.error(ResManager.loadKDString("olap 更新元数据失败。", "OlapServiceHelper_19", "fi-bcm-business", new Object[0]), ex);
                        //最后再尝试
                        handleAggFactor(cubeName, dimension, tuple.p3, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(tuple.p1, tuple.p2)), CommandTypes.alter);
                    }
                }
            }
        }
    }

    /**
     * Applies create, alter, drop or repair to the factors owned by member memNum, with an owner
     * of the form cube.dimension@member. The Entity root is skipped. Drop errors are only logged.
     * The member cache is cleared after the change.
     */
    private static void handleAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList, CommandTypes commandType) {
        if (OlapServiceHelper.isEntityRoot(dimNum, memNum)) {
            return;
        }
        // IC创建/更新聚合因子
        if (ICVersionServiceHelper.isICVersion(cubeNum, dimNum) && CollectionUtils.isNotEmpty(factorList)){
            // IC-version dimensions use member tags instead of factors. The factor names are
            // tagged with the parent's tag unless the parent has no tag or the list includes
            // "ICTotal". No factor command is sent in this branch.
            String memberTag = ICVersionServiceHelper.getMemberTags(memNum);
            List<String> members = factorList.stream().map(m -> m.getName()).collect(Collectors.toList());
            if (memberTag != null && !members.contains("ICTotal")) {
                SlowEvolvingServiceHelper.tagMembers(cubeNum, dimNum, memberTag, members);
            }
            clearDimMemberCache(cubeNum, dimNum);
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(commandType);
        cmd.setMetadataType(MetadataTypes.AggFactor);
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum + "@" + memNum);
        cmd.getItems().addAll(factorList);
        // Drop failures are logged and swallowed so removing a factor that is already gone does
        // not abort the caller; other actions propagate.
        if (CommandTypes.drop == commandType) {
            try {
                executeUpdateMetadata(cmd, cubeNum);
            } catch (Exception e) {
                logger.error(e);
            }
        } else {
            executeUpdateMetadata(cmd, cubeNum);
        }
        clearDimMemberCache(cubeNum, dimNum);
    }

    /**
     * True only for the member "Entity" in the Entity dimension; factor changes on it are ignored.
     */
    private static boolean isEntityRoot(String dimNum, String memNum) {
        return "Entity".equals(memNum) && PresetConstant.ENTITY_DIM.equals(dimNum);
    }

    public static void createAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList) {
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.create);
    }

    /**
     * Parameter order differs from the list form: memNum is the child added as the factor, and
     * parentNumber is the member that owns it.
     */
    public static void createAggFactor(String cubeNum, String dimNum, String memNum, int aggOprt, String parentNumber) {
        handleAggFactor(cubeNum, dimNum, parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(memNum, aggOprt)), CommandTypes.create);
    }

    public static void alterAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList) {
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.alter);
    }

    public static void dropAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList) {
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.drop);
    }

    public static void dropAggFactor(String cubeNum, String dimNum, String memNum, int aggOprt, String parentNumber) {
        handleAggFactor(cubeNum, dimNum, parentNumber, Lists.newArrayList(OlapUtils.createAggFactorMetadataItem(memNum, aggOprt)), CommandTypes.drop);
    }

    /**
     * One drop per key of the multimap; the key is the owning member and each pair gives a child
     * and its operator.
     */
    public static void batchDropAggFactor(String cubeNum, String dimNum, Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimap) {
        for (String key : multimap.keySet()) {
            List<AggFactorMetadataItem> list = Lists.newArrayListWithExpectedSize(multimap.get(key).size());
            for (kd.fi.bcm.common.Pair<String, Integer> pair : multimap.get(key)) {
                list.add(OlapUtils.createAggFactorMetadataItem(pair.p1, pair.p2));
            }
            handleAggFactor(cubeNum, dimNum, key, list, CommandTypes.drop);
        }
    }

    public static void repairAggFactor(String cubeNum, String dimNum, String memNum, List<AggFactorMetadataItem> factorList) {
        handleAggFactor(cubeNum, dimNum, memNum, factorList, CommandTypes.repair);
    }

    /**
     * Writes the full factor list of each member as an alter on Member metadata through
     * updateMetadata. It flushes every 5000 members and once more for the remainder, then clears
     * the member cache once. Null or empty maps do nothing.
     */
    public static void batchAlterAggFactorNoRetry(String cubeNum, String dimNum, Map<String, List<AggFactorMetadataItem>> map) {
        if (map == null || map.size() <= 0) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);

        List<MetadataItem> items = cmd.getItems();
        for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
            String memNum = entry.getKey();
            List<AggFactorMetadataItem> agg = entry.getValue();
            MemberMetadataItem memItem = new MemberMetadataItem();
            memItem.setName(memNum);
            memItem.setFactors(agg);
            items.add(memItem);
            // Flushing at exact multiples of 5000 keeps each command bounded; for example, 10001
            // entries send 5000, 5000 and then 1 after the loop.
            if ((items.size() % 5000) == 0) {
                executeUpdateMetadata(cmd, cubeNum);
                items.clear();
            }
        }
        if (items.size() > 0) {
            executeUpdateMetadata(cmd, cubeNum);
        }
        OlapServiceHelper.clearDimMemberCache(cubeNum, dimNum);
    }

    /**
     * Same alter-and-batch procedure as batchAlterAggFactorNoRetry: whole factor lists per member,
     * 5000 per command, one cache clear at the end.
     */
    public static void batchRepairAggFactor(String cubeNum, String dimNum, Map<String, List<AggFactorMetadataItem>> map) {
        if (map == null || map.size() <= 0) {
            return;
        }
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
        List<MetadataItem> items = cmd.getItems();
        for (Map.Entry<String, List<AggFactorMetadataItem>> entry : map.entrySet()) {
            String memNum = entry.getKey();
            List<AggFactorMetadataItem> agg = entry.getValue();
            MemberMetadataItem memItem = new MemberMetadataItem();
            memItem.setName(memNum);
            memItem.setFactors(agg);
            items.add(memItem);
            if ((items.size() % 5000) == 0) {
                executeUpdateMetadata(cmd, cubeNum);
                items.clear();
            }
        }
        if (items.size() > 0) {
            executeUpdateMetadata(cmd, cubeNum);
        }
        OlapServiceHelper.clearDimMemberCache(cubeNum, dimNum);
    }

    /**
     * Sends a metadata update with audit data and tracing. When the cube's boolean parameter
     * checked here is false, it returns at once and nothing is sent, so every caller becomes a
     * no-op. Failures are saved to the error log with the command text and rethrown as business
     * exceptions.
     */
    private static void executeUpdateMetadata(MetadataCommandInfo cmd, String cubeNum) {
        if (!ConfigServiceHelper.getBoolParam(cubeNum, "CM006")) {
            return;
        }

        String bizType = ResManager.loadKDString("OLAP更新指令", "OlapServiceHelper_18", "fi-bcm-business");
        OlapEnhancementHelper.enhanceOlapCommandWithAudit(cubeNum, null, cmd);

        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cubeNum);
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);
            try (MemSpanTrace span = MemSpanTrace.create("olap", "executeUpdateMetadata");
                 TraceSpan ts = Tracer.create("olap", "executeUpdateMetadata");
                 Auditable audit = Audit.audit("olap_cost", "executeUpdateMetadata", cmd)) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", cmd.toString());
                }
                ts.addTag("route", cubeNum);
                olapCommand.updateMetadata();
            }
        } catch (Exception e) {
            logger.error(e);
            // The error log records the model id, the command text and the full stack trace.
            ErrorLogServiceHelper.saveErrorLog(MemberReader.findModelIdByNum(cubeNum), bizType, cmd.toString(), ThrowableHelper.toString(e));
            throw new KDBizException(String.format(ResManager.loadKDString("olap 更新元数据失败，%s", "OlapServiceHelper_7", "fi-bcm-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * Maps the stored string type to the enum: only the DYNAMIC index gives DynamicCalc, and any
     * other value, including null, gives Stored.
     */
    public static void alterMemberStorageType(String cubeNum, String dimNum, String memNum, String storetype) {
        if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storetype)) {
            OlapServiceHelper.alterMemberStorageType(cubeNum, dimNum, memNum, MemberStorageTypes.DynamicCalc);
        } else {
            OlapServiceHelper.alterMemberStorageType(cubeNum, dimNum, memNum, MemberStorageTypes.Stored);
        }
    }

    public static void alterMemberStorageType(String cubeNum, String dimNum, String memNum, MemberStorageTypes type) {
        Map<String, MemberStorageTypes> map = new HashMap<>(16);
        map.put(memNum, type);
        batchAlterMemberStorageType(cubeNum, dimNum, map);
    }

    /**
     * Builds one member item per entry and sends them through executeUpdateMetadata, flushing
     * every 100000 items. No member cache is cleared here, unlike the factor batches.
     */
    public static void batchAlterMemberStorageType(String cubeNum, String dimNum, Map<String, MemberStorageTypes> map) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);

        List<MetadataItem> items = cmd.getItems();
        for (Map.Entry<String, MemberStorageTypes> entry : map.entrySet()) {
            String memNum = entry.getKey();
            MemberStorageTypes type = entry.getValue();
            MemberMetadataItem memItem = new MemberMetadataItem();
            // Stored is sent as an empty storageType property, while other types are sent with
            // their code.
            if (type == MemberStorageTypes.Stored) {
                memItem.getProperties().set("storageType", "");
            } else {
                memItem.getProperties().set("storageType", type.getCode());
            }
            memItem.setName(memNum);
            items.add(memItem);
            if ((items.size() % 100000) == 0) {
                executeUpdateMetadata(cmd, cubeNum);
                items.clear();
            }
        }
        if (items.size() > 0) {
            executeUpdateMetadata(cmd, cubeNum);
        }
    }

    /**
     * Sets the aggregation shield rule property on one member. It goes through
     * executeUpdateMetadata, so it is subject to the same config gate.
     */
    public static void alterMemberAggRule(String cubeNum, String dimNum, String memNum, String rule) {
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.alter);
        cmd.setMetadataType(MetadataTypes.Member);
        cmd.setOwnerUniqueName(cubeNum + "." + dimNum);
        cmd.setName(memNum);
        cmd.getProperties().set("aggShieldRule", rule);
        executeUpdateMetadata(cmd, cubeNum);
    }

    public static void excuteAggScript(String cube, AggScriptBuilder builder) {
        excuteAggScript(cube, builder, true);

    }

    /**
     * Opens a connection, builds the outline and the script from the builder, and adds the
     * builder's scope to the parameters before executing. It runs data monitoring if the builder
     * asks for it. With throwException false, errors are only logged and the caller cannot tell
     * the script failed.
     */
    public static void excuteAggScript(String cube, AggScriptBuilder builder, boolean throwException) {
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube);
            conn.Open();
            IOutline ot = new Outline(conn);
            ComputingEngine computingEngine = new ComputingEngine(conn, ot);

            Map<String, Object> params = new HashMap<>(16);
            params.put("outline", ot);
            String script = builder.getBuildScript(params, conn, ot);
            builder.buildScope2ScriptParam(params, conn, ot);
            computingEngine.execute(script, params);
            if (builder.isNeedUpdateDataStatus()){
                DataMonitorServiceHelper.dataMonitor(builder, cube, null);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            if (throwException) {
                throw new RuntimeException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business", new Object[0]), e.getMessage()), e);
            }
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * Runs a script with the caller's parameters. The outline is put into the caller's own map, so
     * that map is changed after the call.
     */
    public static void excuteScript(String cube, String script, Map<String, Object> params) {
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube);
            conn.Open();
            IOutline ot = new Outline(conn);
            ComputingEngine computingEngine = new ComputingEngine(conn, ot);
            params.put("outline", ot);
            computingEngine.execute(script, params);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * Each caller parameter value must be a Pair; a non-Pair value causes a ClassCastException,
     * reported as InvalidParamException. The caller's map is cleared and refilled with only
     * "outline" and "ctx", and the engine result is cast unchecked to T.
     */
    @SuppressWarnings("unchecked")
    public static <T> T excuteScriptNew(String cube, String script, Map<String, Object> params) {
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cube);
            conn.Open();
            IOutline ot = new Outline(conn);
            BizRuleExecParam bizRuleExecParam = new BizRuleExecParam(cube);
            // Values are moved into BizRuleExecParam before the map is cleared, so the context is
            // built from the copied pairs.
            params.forEach((k, v) -> {
                bizRuleExecParam.addCommonParamPair(k, (kd.fi.bcm.common.Pair) v);
            });
            params.clear();
            ComputingEngine computingEngine = new ComputingEngine(conn, ot);
            params.put("outline", ot);
            params.put("ctx", ComputingContext.create(conn, ot, bizRuleExecParam.getCommonParam()));
            return (T) computingEngine.execute(script, params);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new InvalidParamException(String.format(ResManager.loadKDString("olap 操作失败，%s", "OlapServiceHelper_4", "fi-bcm-business", new Object[0]), e.getMessage()));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * Delegates to RuleExecuteServiceHelper with debug mode on.
     */
    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app) {
        return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, paramList, app, true);
    }

    public static Map<Long, String> excuteScript4ReportParams(String cube, List<BizRuleExecParam> paramList, ApplicationTypeEnum app, boolean isDebug) {
        return RuleExecuteServiceHelper.excuteScript4ReportParams(cube, paramList, app, isDebug);
    }

    /**
     * Probes a data source by trying to create a cube named olapTestCube with the given
     * credentials. Any exception, including from Open, yields false. A successful probe leaves
     * that cube created.
     */
    public static boolean checkIsOnline(String olapconnect, String username, String password) {
        boolean flag = true;
        MetadataCommandInfo cmd = new MetadataCommandInfo();
        cmd.setAction(CommandTypes.create);
        cmd.setMetadataType(MetadataTypes.Cube);
        cmd.setName("olapTestCube");
        OlapConnection conn = null;
        try {
            conn = getOlapConnection(olapconnect, username, password, "olapTestCube");
            conn.Open();
            OlapCommand olapCommand = new OlapCommand(conn, cmd);

            olapCommand.executeNonQuery();
        } catch (Exception e) {
            flag = false;
            logger.error("Olap Check Connection Error:" + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
        return flag;
    }

    /**
     * Sandbox cubes get a sandbox-flagged connection that is registered with the sandbox context,
     * and the context's connection for the cube is returned. Other cubes get the regular
     * connection from RuleExecuteServiceHelper.
     */
    public static OlapConnection getOlapConnection(String cubeNum) {
        OlapConnection olapConnection;
        if (OlapSandBoxContext.get().isSandboxEnv(cubeNum)) {
            olapConnection = RuleExecuteServiceHelper.getOlapConnection(cubeNum, true);
            OlapSandBoxContext.get().initOlapConnection(cubeNum, olapConnection);
            olapConnection = OlapSandBoxContext.get().getOlapConnection(cubeNum);
        } else {
            olapConnection = RuleExecuteServiceHelper.getOlapConnection(cubeNum);
        }
        return olapConnection;
    }

    /**
     * Builds an unopened connection from a connect string and catalog. The password is always
     * AES-decrypted; the username is used as is only when it equals the literal shown, and
     * otherwise it is decrypted too.
     */
    public static OlapConnection getOlapConnection(String olapconnect, String username, String password, String catalog) {
        OlapConnection conn = new OlapConnection(OlapConstant.getConnectSerial(olapconnect, catalog));
        conn.setUserName("admin".equals(username) ? username : EncryptUtils.aesDecrypt(username));
        conn.setPassword(EncryptUtils.aesDecrypt(password));
        return conn;
    }

    /**
     * Fixes the scale to 15 decimals with HALF_UP; for example, 1.0000000000000005 becomes
     * 1.000000000000001. A null value throws NullPointerException.
     */
    public static BigDecimal getLegalDecimalForOlap(BigDecimal value) {
        return value.setScale(15, RoundingMode.HALF_UP);
    }

    /**
     * Returns 0 when no data source exists. Without the check it returns the first row's id. With
     * the check it returns the first id whose probe succeeds, or 0 if none do.
     */
    public static long selectDatasource(boolean isCheckAvailable) {
        DynamicObjectCollection dataSources = QueryServiceHelper.query("epbs_datasource", "id", new QFilter[]{});
        if (dataSources.isEmpty()) {
            return 0L;
        }
        if (!isCheckAvailable) {
            return dataSources.get(0).getLong("id");
        }
        for (DynamicObject dsDy : dataSources) {
            long dataSourceID = dsDy.getLong("id");
            if (checkConnection(dataSourceID)) {
                return dataSourceID;
            }
        }
        return 0L;
    }

    /**
     * 获取olap上对应维度的成员集合
     *
     * @param dimensionNum
     * @return
     */
    @SdkDeprecated
    public static List<String> getMembersOfDimFromOlap(String dimensionNum, String cube) {
        // Lists a dimension's member names by asking the server for the children of the dimension
        // path; the connection is closed in every case. Member names are the newline-separated
        // "children" text.
        OlapConnection connect = getOlapConnection(cube);
        PropertyBag propertyBag;
        try {
            propertyBag = OlapServiceHelper.isExistMetadataNames(connect, dimensionNum, true);
        } finally {
            connect.Close();
        }
        String[] childs = null;
        List<String> olapMembers = new ArrayList<>(10);
        // A missing dimension ("exist" not "true") gives an empty list rather than an error.
        if (propertyBag.get("exist").equals("true")) {
            childs = propertyBag.get("children").split("\n");
            olapMembers = new ArrayList<>(Arrays.asList(childs));
        }
        return olapMembers;
    }

    /**
     * 校验该指定的维度成员是否在多维库中存在,只返回不存在的维度成员
     *
     * @param dimensionNum
     * @param memberNum
     * @param cube
     * @return
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimensionNum, String[] memberNum, String cube) {
        // Returns the given members that the dimension does not contain, compared
        // case-insensitively in English locale. For example, OLAP holding "ACC1" with input
        // ["acc1", "X"] returns {"X"}. Null or empty input gives an empty set, and an empty
        // dimension returns every input member.
        if (memberNum == null || memberNum.length == 0) {
            return Sets.newHashSet();
        }
        List<String> olapMembers = getMembersOfDimFromOlap(dimensionNum, cube);
        if (CollectionUtils.isEmpty(olapMembers)) {
            return Sets.newHashSet(memberNum);
        }
        Set<String> olapMembersLowCase = new HashSet<>(olapMembers.size());
        Set<String> notExistMember = new HashSet<>(memberNum.length);
        // Lower-casing both sides makes the check case-insensitive. The returned names keep the
        // caller's casing, and duplicates collapse because the result is a set.
        olapMembers.forEach(member -> olapMembersLowCase.add(member.toLowerCase(Locale.ENGLISH)));
        for (int i = 0; i < memberNum.length; i++) {
            if (!olapMembersLowCase.contains(String.valueOf(memberNum[i]).toLowerCase(Locale.ENGLISH))) {
                notExistMember.add(String.valueOf(memberNum[i]));
            }
        }
        return notExistMember;
    }


    /**
     * Calls the server's metadata-name function for a path. The bag carries "exist", and the
     * "children" text when children is true.
     */
    public static PropertyBag isExistMetadataNames(OlapConnection con, String path, boolean children) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", path);
        propertyBag.set("children", String.valueOf(children));
        FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getMetadataNames", propertyBag);
        OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
        return cmd.executeFunction();
    }

    /**
     * An empty path with no children asks whether the cube's catalog exists. Any exception,
     * including a failed connection, is logged and reported as false.
     */
    public static boolean isExistCube(String cube) {
        try (OlapConnection connect = getOlapConnection(cube)) {
            PropertyBag propertyBag = isExistMetadataNames(connect, "", false);
            String result = propertyBag.get("exist");
            if ("true".equals(result)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("OlapServiceHelper_isExistCube check faield:" + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Attaches a named aggregation shield rule to one member through the config-gated update path.
     */
    public static void setMemberAggShieldRule(String cubeNum, String dimNum, String memNum, String ruleNumber) {
        MetadataCommandInfo memberCreateCmd = new MetadataCommandInfo();
        memberCreateCmd.setMetadataType(MetadataTypes.Member);
        memberCreateCmd.setAction(CommandTypes.alter);
        memberCreateCmd.setOwnerUniqueName(cubeNum + '.' + dimNum);
        memberCreateCmd.setName(memNum);
        memberCreateCmd.setMemberAggShieldRule(ruleNumber);
        executeUpdateMetadata(memberCreateCmd, cubeNum);
    }

    /**
     * Reads all shield rules as a JSON array and looks for an exact name match. An IOException
     * from parsing counts as not found, and the connection is always closed.
     */
    public static boolean existAggShieldRule(String cube, String name) {
        OlapConnection conn = getOlapConnection(cube);
        FunctionCommandInfo info = new FunctionCommandInfo("getAggShieldRules");
        try {
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, info);
            PropertyBag propertyBag = cmd.executeFunction();
            String result = propertyBag.get("result");
            Map<String, Object>[] cast = JSONUtils.cast(result, Map[].class);
            for (Map<String, Object> map : cast) {
                Object n = map.get("name");
                if (name.equals(n)) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            conn.Close();
        }
        return false;
    }

    /**
     * Creates a blacklist shield rule named number over the given dimensions, through the
     * config-gated update path.
     */
    public static void createAggShieldRule(String cubeNum, String number, List<String> dims) {
        MetadataCommandInfo createAggShieldRuleCmd = new MetadataCommandInfo();
        createAggShieldRuleCmd.setMetadataType(MetadataTypes.AggShieldRule);
        createAggShieldRuleCmd.setAction(CommandTypes.create);
        createAggShieldRuleCmd.setOwnerUniqueName(cubeNum);
        List<MetadataItem> items = createAggShieldRuleCmd.getItems();
        AggShieldRuleBlackListMetadataItem item1 = new AggShieldRuleBlackListMetadataItem(number);
        item1.setDimensionList(dims);
        items.add(item1);
        executeUpdateMetadata(createAggShieldRuleCmd, cubeNum);
    }

    /**
     * Builds a connection directly from host and port, decrypting credentials as in
     * getOlapConnection, and asks the server whether dynamic computing is enabled.
     */
    public static boolean checkDSIsEnableDynamic(String ip, String port, String user, String pwd) {
        String olapconnect = "http://" + ip + ":" + port + "/bos-olap-webserver/services/httpolap";
        String CUBE_CATALOG = "provider=kingdee.olap.Shrek;isForTest=false;"
                + "datasource=" + olapconnect;
        OlapConnection conn = new OlapConnection(CUBE_CATALOG);
        conn.setUserName("admin".equals(user) ? user : EncryptUtils.aesDecrypt(user));
        conn.setPassword(EncryptUtils.aesDecrypt(pwd));
        return checkIsEnableDynamic(conn);
    }

    /**
     * Same check against the connection configured for this cube.
     */
    public static boolean checkCubeIsEnableDynamic(String cube) {
        OlapConnection conn = getOlapConnection(cube);
        return checkIsEnableDynamic(conn);
    }

    /**
     * Returns true only when the server's "isEnable" value is exactly "true". Errors become
     * business exceptions carrying the original message.
     */
    private static boolean checkIsEnableDynamic(OlapConnection conn) {
        try {
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("isEnableDynamic");
            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
            PropertyBag retPropertyBag = cmd.executeFunction();
            String result = retPropertyBag.get("isEnable");
            return "true".equals(result);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Calls an arbitrary server function with param as its "path" argument and returns the
     * "result" text. Audit data is attached first, and any exception becomes a business exception.
     */
    public static String excuteCustomFunction(String cube, String function, String param) {
        try {
            OlapConnection conn = getOlapConnection(cube);
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo(function);
            OlapEnhancementHelper.enhanceOlapCommandWithAudit(cube, null, functionCommandInfo);
            functionCommandInfo.getParameters().set("path", param);
            OlapCommand cmd = new OlapCommand(conn, functionCommandInfo);
            PropertyBag retPropertyBag = cmd.executeFunction();
            return retPropertyBag.get("result");
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * 检查多维库数据源是否有效
     *
     * @param datasourceId
     * @return
     */
    private static boolean checkConnection(long datasourceId) {
        // Loads the data source's address, port and credentials and probes it through
        // checkIsOnline; a missing record gives false.
        QFilter idFilter = new QFilter("id", "=", datasourceId);
        DynamicObject dyn = QueryServiceHelper.queryOne("epbs_datasource", "serveraddress,port,username,password",
                new QFilter[]{idFilter});
        if (dyn == null) {
            return false;
        }
        String serveraddress = dyn.getString("serveraddress");
        String port = dyn.getString("port");
        String username = dyn.getString("username");
        String password = dyn.getString("password");
        String conn = "http://" + serveraddress + ":" + port + "/bos-olap-webserver/services/httpolap";
        return checkIsOnline(conn, username, password);
    }

    /**
     * Renames a member with a direct alter and a "newName" property. Unlike alterMemberName, this
     * does not go through executeCommand, so no audit data is attached and no cache is cleared.
     */
    public static void alterSingleMemberName(String cube, String dimensionName, String memberOldName, String memberNewName) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Member);
        commandInfo.setAction(CommandTypes.alter);
        commandInfo.setName(memberOldName);
        commandInfo.setOwnerUniqueName(cube + "." + dimensionName);

        commandInfo.getProperties().set("newName", memberNewName);

        OlapConnection olapConnection = getOlapConnection(cube);
        try {
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
            cmd.executeNonQuery();
        } finally {
            olapConnection.Close();
        }
    }

    /**
     * Backs up the cube into a new uniquely named temp directory and returns the first file with
     * the "backup" extension. If no such file exists, the NoSuchElementException is caught and
     * rethrown as a business exception naming the directory.
     */
    public static File backupCube(String cubeName) throws IOException {
        File _tempDir = FileUtils.getTempDirectory();
        File genDataDir = new File(_tempDir, String.format("modeback_%s_%s", cubeName, GlobalIdUtil.genStringId()));
        FileUtils.forceMkdir(genDataDir);

        BackupCommandInfo commandInfo = new BackupCommandInfo(new DirectFile(genDataDir.getAbsolutePath()));

        OlapConnection conn = null;
        try {
            conn = getOlapConnection(cubeName);
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, commandInfo);
            cmd.executeBackup();
            // listFiles is not recursive, so only a file written directly in the new directory is
            // found.
            return FileUtils.listFiles(genDataDir, new String[]{"backup"}, false).iterator().next();
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("备份CUBE: %1$s 到文件 %2$s 失败: %3$s", "OlapServiceHelper_8", "fi-bcm-business"), cubeName, genDataDir.getAbsolutePath(), e.getMessage());
            logger.error(errMsg, e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * 备份cube到他处
     *
     * @param cubeName
     * @param targetFile
     */
    public static void backupCube(String cubeName, File targetFile) throws IOException {
        // Backs up to a temp file and then moves it to targetFile; the move fails if the target
        // already exists.
        File backFile = backupCube(cubeName);
        FileUtils.moveFile(backFile, targetFile);
    }

    /**
     * 从文件还原
     *
     * @param targetCubeName
     * @param datasourceId
     * @param dataFile
     */
    public static void restoreCubeFromFile(String targetCubeName, long datasourceId, File dataFile) {
        // Restores a cube from a backup file onto the given data source. A missing file fails
        // before any lookup.
        if (!dataFile.exists()) {
            throw new KDBizException(String.format(ResManager.loadKDString("指定文件：%s 不存在。", "OlapServiceHelper_9", "fi-bcm-business"), dataFile.getPath()));
        }

        RecoveryCommandInfo commandInfo = new RecoveryCommandInfo(targetCubeName, new DirectFile(dataFile.getAbsolutePath()));

        OlapConnection conn = null;
        try {
            //设置dataconnect
            QFilter idFilter = new QFilter("id", "=", datasourceId);
            DynamicObject dsDy = QueryServiceHelper.queryOne("epbs_datasource", "id,dataconnect,serveraddress,port,username,password,number", idFilter.toArray());
            //校验输入的多维数据源是否允许使用
            DataConnectCacheUtil.checkDataSource(dsDy.getString("number"));
            // The target cube is bound to this data source in the connection cache before
            // getOlapConnection is called, so the restore goes to the chosen server rather than
            // any earlier binding.
            DatasourceModel datasource = new DatasourceModel(dsDy.getString("dataconnect"), dsDy.getString("username"), dsDy.getString("password"));
            //设置数据库多维数据源
            DataConnectCacheUtil.cacheDataSource(targetCubeName, datasource);

            QFilter filter = new QFilter("number", "=", targetCubeName);
            DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "issourcemeasure,islockmeasure", filter.toArray());
            // An existing model with source or lock measures enabled can only be restored to a
            // server accepted by canAddMeasure. If no model row exists yet, the check is skipped.
            if (model != null && (model.getBoolean("issourcemeasure") || model.getBoolean("islockmeasure"))
                    && !canAddMeasure(dsDy.getLong("id"))) {
                throw new KDBizException(ResManager.loadKDString("导入的体系开启了数据来源或报表数据锁定标记，当前多维库版本不支持，请升级多维库到客户端版本2.8.8，服务端版本9.5.0及以上后再执行导入。",
                        "OlapServiceHelper_21", "fi-bcm-business"));
            }

            conn = OlapServiceHelper.getOlapConnection(targetCubeName);
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, commandInfo);
            cmd.executeRecovery();
        } catch (Exception e) {
            String errMsg = String.format(ResManager.loadKDString("还原CUBE: %1$s 从文件 %2$s 失败: %3$s", "OlapServiceHelper_11", "fi-bcm-business"), targetCubeName, dataFile, e.getMessage());
            logger.error(errMsg, e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(errMsg));
        } finally {
            if (conn != null) {
                conn.Close();
            }
        }
    }

    /**
     * 查询mds上对应维度成员上的单元格是否存在数据
     *
     * @param cubeCatalog
     * @param dimNum
     * @param members
     * @return
     */
    public static Map<String, Boolean> judgeExistMDDataByMember(String cubeCatalog, String dimNum, Set<String> members) {
        // Runs one non-null, non-dynamic money query per member, reusing the same builder and
        // swapping the dimension filter each time. Each member maps to whether it holds non-zero
        // or non-empty data.
        Map<String, Boolean> result = new HashMap<>(members.size());
        SQLBuilder sql = new SQLBuilder(cubeCatalog);
        sql.addSelectField(dimNum);
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        sql.addMeasures(measure);
        sql.setIncludeNull(false);
        sql.setExcludeDynaData(true);
        for (String member : members) {
            // replaceOrAddFilter keeps exactly one filter on dimNum, so each loop pass queries
            // only the current member.
            sql.replaceOrAddFilter(dimNum, member);
            result.put(member, judeExistNotNullMDData(sql));
        }
        return result;
    }

    /**
     * True if any listed member has data. The list is passed to queryData, which removes members
     * missing from OLAP from it.
     */
    public static boolean hasOlapData(String cubeNum, List<String> memberNum, String dimensionNum) {
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum);
        return memberNum.stream().anyMatch(m -> queryData.get(m));
    }

    /**
     * 查询对应维度成员上是否存在数据
     *
     * @param cubeNum
     * @param memberNum
     * @param dimensionNum
     * @return
     */
    public static boolean hasOlapData(String cubeNum, String memberNum, String dimensionNum) {
        // Caches the answer per thread under a cube_dimension-member key, so repeated checks in
        // one request query OLAP only once.
        return (boolean) ThreadCache.get(cubeNum + "_" + dimensionNum + "-" + memberNum, () -> {
            // olap 查询
            List<String> numbers = new ArrayList<>(8);
            numbers.add(memberNum);
            return hasOlapData(cubeNum, numbers, dimensionNum);
        });
    }

    /**
     * Returns the members whose data flag is true; members missing from OLAP are not in the map
     * and so never appear.
     */
    public static List<String> getHasOlapDataMembers(String cubeNum, List<String> memberNum, String dimensionNum) {
        Map<String, Boolean> queryData = queryData(cubeNum, memberNum, dimensionNum);
        return queryData.keySet().stream().filter(k -> queryData.get(k)).collect(Collectors.toList());
    }

    /**
     * Checks that the cube's data source responds, with the result cached in the common cache per
     * cube, and throws if it does not. Members missing from OLAP are removed from the caller's
     * list. Returns an empty map if none remain, and otherwise the per-member data flags.
     */
    public static Map<String, Boolean> queryData(String cubeNum, List<String> memberNum, String dimensionNum) {
        boolean result = (boolean) GlobalCacheServiceHelper.getCommonCache()
                .getOrLoad("checkOlapDataSourceIsEffect" + cubeNum, () -> checkConnection(cubeNum));
        if (!result) {
            throw new KDBizException(ResManager.loadKDString("体系多维数据源校验失败，请检查对应配置。", "OlapServiceHelper_20", "fi-bcm-business"));
        }

        // 校验不存在olap上的直接返回无
        Set<String> notExistMembers = batCheckMemberIsExistOlap(dimensionNum, memberNum.toArray(new String[0]), cubeNum);
        if (!CollectionUtils.isEmpty(notExistMembers)) {
            // This removes from the caller's own list; callers that reuse the list see it without
            // the missing members.
            memberNum.removeAll(notExistMembers);
        }
        if (memberNum.isEmpty()) {
            return Maps.newHashMap();
        }
        Set members = Sets.newHashSet(memberNum);
        return OlapServiceHelper.judgeExistMDDataByMember(cubeNum, dimensionNum, members);
    }

    /**
     * 判断多维sql结果集中是否存在非空且非零的数据
     *
     * @param sql
     * @return
     */
    public static boolean judeExistNotNullMDData(SQLBuilder sql) {
        // Scans up to 1,000,000 rows of the first measure and stops at the first real value. A
        // number counts only if it is not zero when compared as BigDecimal, so 0.00 is no data,
        // and a string counts if it is not empty.
        int exeCount = 0;
        int limitCount = 1000000;
        String measure = sql.getMeasures()[0];
        boolean isExist = false;
        try (IMDResultSet rs = OlapServiceHelper.queryDataReader(sql)) {
            while (rs.next() && exeCount < limitCount) {
                exeCount++;
                Object v = rs.getOriginalValue(measure);
                // Values of other types never count as data, even when non-null.
                if (v != null && (
                        (v instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(v.toString())) != 0) ||
                                (v instanceof String && StringUtils.isNotEmpty(v.toString()))
                )) {
                    isExist = true;
                    break;
                }
            }
        }
        return isExist;
    }

    /**
     * 查询多维数据，返回迭代器
     *
     * @param sql
     * @return
     */
    public static MDResultSetReader queryDataReader(SQLBuilder sql) {
        // Builds a select from the builder and populates an MDResultSetReader from the cell set
        // reader. The connection is handed to CellSetResultSet and is not closed here, so the
        // returned reader keeps it.
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        queryInfo.addMeasures(sql.getMeasures());

        queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        // Null exclusion is requested only when there is no top limit and nulls are not wanted; on
        // servers without that setter, the flag is just skipped.
        setExcludeNull(sql, queryInfo);
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }

        OlapConnection conn = null;
        OlapDataReader cs = null;
        try {

            conn = getOlapConnection(sql.getCubecatalog());
            conn.Open();
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            cs = cmd.ExecuteReader();
            MDResultSetReader rs = new MDResultSetReader();
            CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
            // A top limit forces nulls to be kept at the result set level, matching
            // setExcludeNull, which never excludes them server-side when top is set.
            set.setIncludeNull(sql.getTop() > 0 || sql.isIncludeNull());
            try (MemSpanTrace span = MemSpanTrace.create("olap", "query");
                 TraceSpan ts = Tracer.create("olap", "query");
                 Auditable audit = Audit.audit("olap_cost", "query", queryInfo)) {
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());
                rs.populate(set);
            }
            return rs;

        } catch (Exception e) {
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_3", "fi-bcm-business", new Object[0]), e.getMessage()));
        }

    }


    /**
     * 设置多维库的动态计算历史期间
     *
     * @param cubeNum     多维库编码
     * @param mounthArray 需排除的历史期间
     * @param includeYear 多维库排除的历史期含有的年份值
     */
    public static void changeExcludeMonth(String cubeNum, String mounthArray, String includeYear) {
        // Repairs the ExcludeMonths shield rule with the given periods, then binds that rule to
        // the includeYear member of the Year dimension. Each step uses its own connection, and a
        // failure in either step is rethrown as a business exception.
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.AggShieldRule);
        commandInfo.setAction(CommandTypes.repair);
        commandInfo.setOwnerUniqueName(cubeNum);
        String ruleName = EXCLUDEMONTHS;
        List<String> aggShieldRuleList = new ArrayList<>();
        if (StringUtils.isNotEmpty(mounthArray)) {
            //期间中是以逗号隔开的
            mounthArray = mounthArray.substring(1, mounthArray.length());
            // The first character is dropped before splitting, so ",P1,P2" becomes [P1, P2]. An
            // empty or null input leaves the list empty, so the rule is repaired with no periods.
            String[] mounths = mounthArray.split(",");
            aggShieldRuleList = Arrays.asList(mounths);
        }
        AggShieldRuleDataPartitionMetadataItem item = new AggShieldRuleDataPartitionMetadataItem(ruleName, aggShieldRuleList);
        commandInfo.getItems().add(item);
        OlapConnection olapConnection = getOlapConnection(cubeNum);
        try {
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
            cmd.executeNonQuery();
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s", "OlapServiceHelper_12", "fi-bcm-business", new Object[0]), exception.getMessage()));
        } finally {
            olapConnection.Close();
        }

        // Without this second command the rule would exist but apply to no year, so the period
        // exclusion would have no effect.
        MetadataCommandInfo commandIncludeYear = new MetadataCommandInfo();
        commandIncludeYear.setMetadataType(MetadataTypes.Member);
        commandIncludeYear.setAction(CommandTypes.alter);
        commandIncludeYear.setName(includeYear);
        commandIncludeYear.setOwnerUniqueName(cubeNum + '.' + "Year");
        commandIncludeYear.setMemberAggShieldRule(ruleName);
        OlapConnection olapYearConnection = getOlapConnection(cubeNum);
        try {
            olapYearConnection.Open();
            OlapCommand yearCmd = new OlapCommand(olapYearConnection, commandIncludeYear);
            yearCmd.executeNonQuery();
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s", "OlapServiceHelper_12", "fi-bcm-business", new Object[0]), exception.getMessage()));
        } finally {
            olapYearConnection.Close();
        }
    }

    /**
     * 设置多维库的动态计算历史期间
     *
     * @param cubeNum       多维库编码
     * @param mounthArray   需排除的历史期间
     * @param includeYear   多维库排除的历史期含有的年份值
     * @param dimNum        多维库排除的历史期含有的年份值维度
     * @param hasShieldRule 是否是已有期间，如果是新期间则传新建
     */
    public static void excludeMonth(String cubeNum, String mounthArray, String includeYear, String dimNum, Boolean hasShieldRule) {
        // Like changeExcludeMonth, but the rule is repaired only when hasShieldRule is true and
        // created otherwise, and the year member lives in dimNum. hasShieldRule and mounthArray
        // must be non-null, because one is unboxed and the other is cut with substring.
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.AggShieldRule);
        if (hasShieldRule) {
            commandInfo.setAction(CommandTypes.repair);
        } else {
            commandInfo.setAction(CommandTypes.create);
        }
        commandInfo.setOwnerUniqueName(cubeNum);
        String ruleName = EXCLUDEMONTHS;
        //期间中是以逗号隔开的
        mounthArray = mounthArray.substring(1, mounthArray.length());
        // Same leading-character drop as changeExcludeMonth: ",P1,P2" yields [P1, P2].
        String[] mounths = mounthArray.split(",");
        AggShieldRuleDataPartitionMetadataItem item = new AggShieldRuleDataPartitionMetadataItem(ruleName, Arrays.asList(mounths));
        commandInfo.getItems().add(item);
        OlapConnection olapConnection = getOlapConnection(cubeNum);
        try {
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
            cmd.executeNonQuery();
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s", "OlapServiceHelper_12", "fi-bcm-business", new Object[0]), exception.getMessage()));
        } finally {
            olapConnection.Close();
        }

        // Binds the ExcludeMonths rule to the year member; it runs only if the rule command
        // succeeded, since a failure there throws first.
        MetadataCommandInfo commandIncludeYear = new MetadataCommandInfo();
        commandIncludeYear.setMetadataType(MetadataTypes.Member);
        commandIncludeYear.setAction(CommandTypes.alter);
        commandIncludeYear.setName(includeYear);
        commandIncludeYear.setOwnerUniqueName(cubeNum + '.' + dimNum);
        commandIncludeYear.setMemberAggShieldRule(ruleName);
        OlapConnection olapConnection1 = getOlapConnection(cubeNum);
        try {
            olapConnection1.Open();
            OlapCommand cmd1 = new OlapCommand(olapConnection1, commandIncludeYear);
            cmd1.executeNonQuery();
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s", "OlapServiceHelper_12", "fi-bcm-business", new Object[0]), exception.getMessage()));
        } finally {
            olapConnection1.Close();
        }
    }

    /**
     * Points the member excludeYear at the "other" shield rule, which takes it out of the
     * ExcludeMonths rule binding.
     */
    public static void includeYear(String excludeYear, String cubNum, String dimNum) {
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Member);
        commandInfo.setAction(CommandTypes.alter);
        commandInfo.setName(excludeYear);
        commandInfo.setOwnerUniqueName(cubNum + '.' + dimNum);
        commandInfo.setMemberAggShieldRule(OTHER);
        OlapConnection olapConnection = getOlapConnection(cubNum);
        try {
            olapConnection.Open();
            OlapCommand cmd = new OlapCommand(olapConnection, commandInfo);
            cmd.executeNonQuery();
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(String.format(ResManager.loadKDString("动态计算期间设置失败，%s", "OlapServiceHelper_12", "fi-bcm-business", new Object[0]), exception.getMessage()));
        } finally {
            olapConnection.Close();
        }
    }

    /**
     * 检查多维数据源是否可用
     *
     * @param cubeNum 体系编码
     * @return true或false，true可用，false不可用
     */
    public static boolean checkConnection(String cubeNum) {
        // Looks up the cube's model and probes its data source. A missing model or a zero data
        // source id gives false.
        QFilter qf = new QFilter("number", "=", cubeNum);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_model", "datasource", qf.toArray());
        if (dynamicObject != null && dynamicObject.getLong("datasource") != 0) {
            long id = dynamicObject.getLong("datasource");
            if (checkConnection(id)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 设置多期间分区
     *
     * @param cubNum
     */
    public static void addPartitions(String cubNum) {
        // Requests Year and Period partitions on the cube with a repair command. Failures are only
        // logged, so callers cannot tell whether partitioning took effect.
        MetadataCommandInfo commandInfo = new MetadataCommandInfo();
        commandInfo.setMetadataType(MetadataTypes.Partition);
        commandInfo.setAction(CommandTypes.repair);
        commandInfo.setOwnerUniqueName(cubNum);
        commandInfo.addPartitions(new String[]{"Year", "Period"});
        OlapConnection connection = null;
        try {
            connection = getOlapConnection(cubNum);
            connection.Open();
            OlapCommand cmd = new OlapCommand(connection, commandInfo);
            cmd.executeNonQuery();
        } catch (Exception exception) {
            logger.error(exception);
            return;
        } finally {
            if (connection != null) {
                connection.Close();
            }
        }
    }

    /**
     * 创建组织的分片统计方案
     *
     * @param cubeNum
     * @param number      方案编码
     * @param quoteNumber 组织编码
     */
    public static void createOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        // This and the following scope methods only delegate to OlapScopeHelper and add no logic
        // of their own.
        OlapScopeHelper.createOrgPiecewise(cubeNum, number, quoteNumber);
    }


    /**
     * 查询组织的分片统计方案
     *
     * @param cubeNum
     * @param dimNumber 组织
     * @param number    方案编码
     */
    public static boolean findOrgPiecewise(String cubeNum, String dimNumber, String number) {
        return OlapScopeHelper.findOrgPiecewise(cubeNum, dimNumber, number);
    }

    /**
     * 创建汇率的分片统计方案
     *
     * @param cubeNum
     * @param number      方案编码
     * @param quoteNumber 组织编码
     */
    public static void createRateOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        OlapScopeHelper.createRateOrgPiecewise(cubeNum, number, quoteNumber);
    }


    /**
     * 查询汇率的分片统计方案
     *
     * @param cubeNum
     * @param dimNumber 组织
     * @param number    方案编码
     */
    public static boolean findRateOrgPiecewise(String cubeNum, String dimNumber, String number) {
        return OlapScopeHelper.findRateOrgPiecewise(cubeNum, dimNumber, number);
    }

    /**
     * 创建组织的分片统计范围
     *
     * @param cubeNum
     * @param number         方案编码
     * @param pairList<dimString, String[]> 维度编码、成员编码
     */
    public static void addOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        // The pair list pairs dimension numbers with member values, as OlapScopeHelper expects.
        OlapScopeHelper.addOrgPointScope(cubeNum, number, pairList);
    }

    /**
     * 创建汇率的分片统计范围
     *
     * @param cubeNum
     * @param number         方案编码
     * @param pairList<dimString, String[]> 维度编码、成员编码
     */
    public static void addRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        OlapScopeHelper.addRateOrgPointScope(cubeNum, number, pairList);
    }

    /**
     * 删除分片统计范围
     *
     * @param cubeNum
     * @param number   方案编码
     * @param pairList<dimString, String[]> 维度编码、成员编码
     */
    public static void removePointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        OlapScopeHelper.removePointScope(cubeNum, number, pairList);
    }

    /**
     * 删除汇率的分片统计方案
     *
     * @param cubeNum
     * @param number   方案编码
     */
    public static void dropRateOrgPointScope(String cubeNum, String number) {
        OlapScopeHelper.dropRateOrgPointScope(cubeNum, number);
    }

    /**
     * 删除汇率的分片统计范围
     *
     * @param cubeNum
     * @param number   方案编码
     * @param pairList<dim. Pair<String, String[]>> 维度、成员编码
     */
    public static void removeRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        OlapScopeHelper.removeRateOrgPointScope(cubeNum, number, pairList);
    }


    /**
     * Reads the cube's measure names from the server's JSON list. On any failure it logs the error
     * and returns a set with just the money measure.
     */
    public static Set<String> getCubeMeasures(String cube) {
        OlapConnection con = getOlapConnection(cube);
        try {
            con.Open();
            FunctionCommandInfo functionCommandInfo = new FunctionCommandInfo("getCubeMeasures");
            OlapCommand cmd = new OlapCommand(con, functionCommandInfo);
            Set<String> measures = new HashSet<>(16);
            PropertyBag retPropertyBag = cmd.executeFunction();
            String result = retPropertyBag.get("measures");
            List<LinkedHashMap> list = JSONUtils.cast(result, ArrayList.class);
            list.forEach(l -> measures.add((String) l.get("name")));
            return measures;
        } catch (Throwable e) {
            logger.error("getCubeMeasures fail." + ThrowableHelper.toString(e));
        } finally {
            if (con != null) {
                con.Close();
            }
        }
        // The fallback keeps callers working with the default measure when the server cannot be
        // read.
        return Sets.newHashSet(FacTabFieldDefEnum.FIELD_MONEY.getField());
    }

    /**
     * Answers from the cached measure list, not the server; createCubeSchemes clears that cache
     * after adding measures.
     */
    public static boolean checkMeasure(String modelNum, String measure) {
        return AppCacheServiceHelper.getCacheMeasures(modelNum).contains(measure);
    }

    /**
     * Reads (major, minor, third) from the server once per data source id and caches it in the
     * common cache. A missing record or any failure gives (0, 0, 0), which fails every version
     * gate below.
     */
    private static Tuple<Integer, Integer, Integer> getOlapServerVersion(Long datasource) {
        return (Tuple<Integer, Integer, Integer>) GlobalCacheServiceHelper.getCommonCache().getOrLoad("getOlapServerVersion" + datasource, () -> {
            QFilter filter = new QFilter("id", "=", datasource);
            DynamicObject datasourceDy = QueryServiceHelper.queryOne("epbs_datasource",
                    "dataconnect,username,password", filter.toArray());
            if (datasourceDy == null) {
                return Tuple.create(0, 0, 0);
            }
            try (OlapConnection conn = getOlapConnection(datasourceDy.getString("dataconnect"),
                    datasourceDy.getString("username"), datasourceDy.getString("password"), "")) {
                FunctionCommandInfo command = new FunctionCommandInfo("getServerInfo");
                OlapCommand cmd = new OlapCommand(conn, command);
                PropertyBag bag = cmd.executeFunction();
                Map<String, String> map = JSONUtils.cast(bag.get("version"), Map.class);

                String major = String.valueOf(map.get("majorVersion"));
                String minor = String.valueOf(map.get("minorVersion"));
                // For example, majorVersion 9, minorVersion 16 and stringValue "9.16.3" give (9,
                // 16, 3). The third part is 0 when the string has fewer than three parts or the
                // third is not numeric.
                String[] thirds = map.get("stringValue").split("\\.");
                int majorVersion = StringUtils.isNotEmpty(major) ? Integer.parseInt(major) : 0;
                int minorVersion = StringUtils.isNotEmpty(minor) ? Integer.parseInt(minor) : 0;
                int thirdVersion = 0;
                if (thirds.length >= 3 && NumberUtils.isNumber(thirds[2])) {
                    thirdVersion = Integer.parseInt(thirds[2]);
                }

                return Tuple.create(majorVersion, minorVersion, thirdVersion);

            } catch (Throwable e) {
                logger.error("getOlapServerVersion fail." + ThrowableHelper.toString(e));
            }
            return Tuple.create(0, 0, 0);
        });
    }

    /**
     * Requires the client-library check plus a server at major 9 minor 13 or above, or any major
     * above 9. For example, (9, 12, x) is refused and (10, 0, 0) is accepted.
     */
    public static boolean canOpenDataLock(Long modelId) {
        DynamicObject model = ModelServiceHelper.getModelDynamic(modelId);
        if (model == null) {
            return false;
        }
        Tuple<Integer, Integer, Integer> tuple = getOlapServerVersion(model.getLong("datasource.id"));
        return ClassUtil.isDataLockJarVersion() && ((tuple.p1 == 9 && tuple.p2 >= 13) || (tuple.p1 > 9));

    }

    /**
     * Gate for adding source or lock measures: major 9 with minor 6 or above, or a major above 9.
     * An unknown data source yields (0, 0, 0) and is refused.
     */
    public static boolean canAddMeasure(Long datasource) {
        Tuple<Integer, Integer, Integer> tuple = getOlapServerVersion(datasource);
        return (tuple.p1 == 9 && tuple.p2 >= 6) || (tuple.p1 > 9);
    }

    /**
     * Same pattern as canOpenDataLock but with minor 16 as the threshold for major 9, plus the IC
     * client-library check.
     */
    public static boolean canOpenIcVersion(Long modelId) {
        DynamicObject model = ModelServiceHelper.getModelDynamic(modelId);
        if (model == null) {
            return false;
        }
        Tuple<Integer, Integer, Integer> tuple = getOlapServerVersion(model.getLong("datasource.id"));
        return ClassUtil.isICVersionJarVersion() && ((tuple.p1 == 9 && tuple.p2 >= 16) || (tuple.p1 > 9));

    }

    /**
     * Looked up by reflection so the code still runs against libraries without setExcludeNull. Any
     * failure is only logged, and the query then runs without null exclusion.
     */
    private static void setExcludeNull(SQLBuilder sql, SelectCommandInfo queryInfo) {
        try {
            // 通过反射调用，兼容低版本多维库
            Method setExcludeNull = queryInfo.getClass().getMethod("setExcludeNull", boolean.class);
            setExcludeNull.invoke(queryInfo, sql.getTop() <= 0 && !sql.isIncludeNull());
        } catch (Throwable e) {
            logger.error("olap low version");
        }
    }


    /**
     * Main query path. It builds a select from the builder, runs it, and fully populates an
     * MDResultSet before closing the reader and connection. It returns null without querying if
     * the builder is cancelled. Errors are wrapped in MDQueryException with the cause kept.
     */
    public static MDResultSet queryData(SQLBuilder sql, boolean multiMeasure) {
        MDResultSet rs;
        // A cancelled builder returns null, so callers must handle a null result.
        if (sql.isCancel()) {
            return null;
        }
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        // 是否启用指定维度的下值中是否包含空值
        if (sql.isExcludeNullOrDefault()) {
            try {
                queryInfo.setExcludeNullOrDefault(sql.isExcludeNullOrDefault());
            } catch (Throwable e) {
                logger.error("setExcludeNullOrDefault fail." + ThrowableHelper.toString(e));
            }
        }
        if (multiMeasure) {
            queryInfo.addMeasures(sql.getMeasures());
        } else {
            queryInfo.addMeasures(new String[]{sql.getMeasures()[0]});
        }

        List<String> measures = Arrays.asList(sql.getMeasures());
        // Source and lock measures are always read without dynamic calculation results, whatever
        // the builder says.
        if (measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField()) ||
                measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())) {
            queryInfo.setExcludeDynamicCalcResult(true);
        } else {
            queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        }

        queryInfo.setIncludeDynamicMemberWhenNullFilter(sql.getIncludeDynamicMemberWhenNullFilter());
        // Lazy filters are applied client-side by the result set, so dynamic members must be
        // returned by the server even with null filters.
        if (!sql.getLazyFilter().isEmpty()) {
            queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        }

        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }

        OlapConnection conn = null;
        OlapDataReader cs = null;
        try {
            rs = new MDResultSet();
            try (TraceSpan ts = Tracer.create("olap", "query")) {
                conn = getOlapConnection(sql.getCubecatalog());
                conn.Open();
                OlapCommand cmd = new OlapCommand(conn, queryInfo);

                cs = cmd.ExecuteReader();

                CellSetResultSet set = new CellSetResultSet(sql.getCubecatalog(), cs, queryInfo, conn);
                set.setIncludeNull(sql.isIncludeNull());
                set.setLazyFilters(sql.getLazyFilter());
                set.getDataChecker().setCheckPar_Son(sql.isCheckPar_Son());
                // excludeNullData overrides includeNull, so null rows are dropped even when the
                // builder asked to keep them.
                if (sql.isExcludeNullData()) {//对所有取出来的数据进行过滤，只保留非NUll的记录
                    set.setIncludeNull(false);
                }
                if (Tracer.isTracing() && TraceConfig.isTypeEnable("olap")) {
                    ts.addTag("sql", queryInfo.toString());
                }
                ts.addTag("route", sql.getCubecatalog());

                // With multiMeasure every measure is populated; otherwise only the single measure
                // added above is read.
                rs.initMemberMetaDic(2000);
                if (multiMeasure) {
                    rs.populates(set);
                } else {
                    rs.populate(set);
                }
                ts.addTag("count", String.valueOf(rs.getCount()));
            }
        } catch (Throwable e) {
            logger.error(e);
            throw new MDQueryException(String.format(ResManager.loadKDString("olap 查询失败：%s", "OlapServiceHelper_3", "fi-bcm-business", new Object[0]), e.getMessage()), e);
        } finally {
            // The result set is fully populated inside the try, so closing the reader and
            // connection here does not affect the returned data.
            if (cs != null) {
                cs.close();
            }
            if (conn != null) {
                conn.Close();
            }
        }
        return rs;
    }

    /**
     * Builds the same select as queryData(sql, true), with every measure, the lazy-filter and
     * source or lock rules, but opens no connection; cancellation is not checked.
     */
    public static SelectCommandInfo getSelectCommandInfo(SQLBuilder sql) {
        sql.checkSelf();
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(sql.getSelectField());
        // 是否启用指定维度的下值中是否包含空值
        if (sql.isExcludeNullOrDefault()) {
            try {
                queryInfo.setExcludeNullOrDefault(sql.isExcludeNullOrDefault());
            } catch (Throwable e) {
                logger.error("setExcludeNullOrDefault fail." + ThrowableHelper.toString(e));
            }
        }
        queryInfo.addMeasures(sql.getMeasures());

        List<String> measures = Arrays.asList(sql.getMeasures());
        if (measures.contains(FacTabFieldDefEnum.FIELD_SOURCE.getField()) ||
                measures.contains(FacTabFieldDefEnum.FIELD_LOCK.getField())) {
            queryInfo.setExcludeDynamicCalcResult(true);
        } else {
            queryInfo.setExcludeDynamicCalcResult(sql.isExcludeDynaData());
        }
        queryInfo.setIncludeDynamicMemberWhenNullFilter(sql.getIncludeDynamicMemberWhenNullFilter());
        if (!sql.getLazyFilter().isEmpty()) {
            queryInfo.setIncludeDynamicMemberWhenNullFilter(true);
        }
        sql.getFilters().forEach(p -> queryInfo.addFilter(p.p1, p.p2));
        if (sql.getTop() > 0) {
            queryInfo.setTop(sql.getTop());
        }
        return queryInfo;
    }

    /**
     * Reads the server's configuration items as a name-to-value map, with null values stored as
     * "". Any error, including duplicate names failing toMap, is logged and leaves the map empty.
     */
    public static Map<String, String> getConfigItems(String cubeNumber) {
        Map<String, String> configItems = new HashMap<>(16);
        try (OlapConnection olapConn = getOlapConnection(cubeNumber)) {
            OlapCommand olapCommand = new OlapCommand(olapConn, new FunctionCommandInfo("getConfigItems", new PropertyBag()));
            PropertyBag result = olapCommand.executeFunction();
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, String>> configItemList = mapper.readValue(result.get("result"), new TypeReference<List<Map<String, String>>>() {
            });
            // Collectors.toMap throws on duplicate names; that exception is caught below, so the
            // method then returns the empty map created at the start.
            configItems = configItemList.stream().collect(Collectors.toMap(k -> k.get("name"),
                    v -> v.get("value") == null ? "" : v.get("value")));
        } catch (Exception e) {
            logger.error("MDD getConfigItem error:", e);
        }
        return configItems;
    }
}
