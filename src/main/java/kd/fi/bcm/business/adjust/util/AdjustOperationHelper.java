/*
 * Static helpers for adjustment headers (bcm_rptadjust) and their entries (bcm_rptadjustdata),
 * which callers combine into larger adjustment operations. Headers are split into one copy per
 * belonging org, built from a template, reset or cloned, numbered and saved. The OLAP data-lock
 * checks gather entries, group them by the org that is locked, match each entry's dimension
 * members against the lock scope, and return locked entries as a table of header id, entry id and
 * lock descriptions. saveDataWithCheck runs the validators first; saveData then expands
 * multi-currency entries, repairs belong orgs and writes everything in one new transaction. No
 * instance state is kept; repeated lookups are memoized per thread through BcmThreadCache and
 * ThreadCache.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckContext;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.formula.model.DimFloatPackKey;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustDataCheckBM;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.IAdjustDataModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustBaseInfoCheckValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOlapLockValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimRecorderGenHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invstructuretable.model.OrgPathNode;
import kd.fi.bcm.business.invest.sheet.GlobalIdDistributer;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ICVersionServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.NewDynamicModel;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;

/**
 * Holds only static members; the two static fields are a logger and an insert statement, and every
 * method works on the objects, ids and contexts passed to it.
 */
public class AdjustOperationHelper {
    /**
     * Used only by the IDynamicObjectModel overload of fillAdjustDataOfOlapOrg, and only in debug
     * mode, to report an entry whose OLAP org could not be resolved.
     */
    private final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustOperationHelper.class);
    /**
     * The ten placeholders are bound in the order built in batchInsertLinkMapping: new id, model,
     * scenario, year, period, link id, elimination head id, entry id, business type, sign;
     * changing either side means changing both.
     */
    private static final String insertLinkMappingSql = "insert into t_bcm_linkmapping_new (FID,FMODELID,FSCENEID,FYEARID,FPERIODID,FLINKID,FELIMID,FELIMENTRY,FBIZTYPE,FSIGN) values (?,?,?,?,?,?,?,?,?,?)";


    /**
     * Treats null, a numerically zero BigDecimal and any value whose string form is empty as
     * empty; compareTo ignores scale, so 0, 0.00 and 0E+2 all count as empty.
     */
    public static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof BigDecimal) {
            //0金额校验不通过
            return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
        }
        // Non-BigDecimal values are judged only by their text, so the string "0" or the Integer 0
        // is not empty, while a zero BigDecimal is.
        return StringUtils.isEmpty(value.toString());
    }


    /**
     * 将调整分录按归属方拆分
     * @param modelId
     * @param adjustId
     */
    public static void spiltAdjustEntryByBelongOrg(final long modelId, final long adjustId) {

        // 保存原始的head
        Map<Long, DynamicObject> adjustDyMap = new HashMap<>(2);
        // 保存原始的entry, 按head pk是行一级, belong org是列一级分类保存
        HashBasedTable<Long, Long, List<IDynamicObjectModel>> entryTable = HashBasedTable.create();

        // Loads the requested header plus every header whose link source is that header, keyed by
        // id; the raw DynamicObjects are kept because they are edited and copied later.
        AdjustQueryServiceHelper
                .loadDataFromDB(AdjustLoadTypeEnum.LoadNoFields, "bcm_rptadjust"
                        , null, new QFilter("id", "=", adjustId)
                                .or("linkagelinksource", "=", adjustId)
                                .toArray(), null)
                .forEach(adjustDy -> {
                    adjustDyMap.put(adjustDy.getLong("id"), (DynamicObject) adjustDy.getData());
                });
        // Only id, adjust and entity are read for entries, ordered by showseq, groupnum, dseq, and
        // filed in a table whose row is the header id and whose column is the entry's org, so each
        // row later yields one split copy per org.
        AdjustQueryServiceHelper
                .loadDataFromDB(AdjustLoadTypeEnum.DataSetRow, "bcm_rptadjustdata"
                        , "id,adjust,entity", new QFilter("adjust", "in", adjustDyMap.keySet()).toArray(), "showseq,groupnum,dseq")
                .forEach(entry -> {
                    // The per-cell list is created lazily on the first entry for a header and org
                    // pair; later entries append to it in query order.
                    List<IDynamicObjectModel> list = entryTable.get(entry.getLong("adjust"), entry.getLong("entity"));
                    if (list == null) {
                        list = Lists.newArrayList();
                        entryTable.put(entry.getLong("adjust"), entry.getLong("entity"), list);
                    }
                    list.add(entry);
                });


        // 拆分后新生成的
        List<DynamicObject> newSpiltAdjustDynList = new ArrayList<>(16);
        HashBasedTable<Long, Long, Long> org2oldPk2NewPkTable = HashBasedTable.create();
        HashMultimap<Long/*src*/, Long/*tar*/> src2tarAdjustMap = HashMultimap.create();
        // The model number is needed to resolve each belonging org's number for the new header
        // numbers.
        String modelNum = MemberReader.findModelNumberById(modelId);

        // Collects pairs of new header id and entry id for the single batch update in the
        // transaction below.
        List<Object[]> paramsList = new ArrayList<>(16);

        // These three fields are cleared on the original before it is copied, so none of the split
        // copies carries them.
        adjustDyMap.forEach((pkId, adjustDyn) -> {
            adjustDyn.set("isbaseaccessible", Boolean.FALSE);
            adjustDyn.set("data", null);
            adjustDyn.set("spreadjson", null);
            long pk = adjustDyn.getLong("id");
            long linkId = adjustDyn.getLong("linkagelinksource");

            // True only when this header's link source was loaded in the same batch, meaning the
            // source is split too and the copy must point at the source's copy for the same org.
            boolean hasLinkPage = adjustDyMap.containsKey(linkId);

            // Each org column in this header's row produces one new header that takes over only
            // that org's entries; a header with no entries produces none.
            entryTable.row(pkId).forEach((belongOrg, entries) -> {
                // One new id is generated per (belong org, old header) pair. A header whose link
                // source is split with it also reserves an id in the (belong org, link source) cell.
                if (!org2oldPk2NewPkTable.contains(belongOrg, pk)) {
                    org2oldPk2NewPkTable.put(belongOrg, pk, GlobalIdUtil.genGlobalLongId());
                    // Example: source S has entries in orgs A and B, linked header L has entries
                    // in A only. If L is handled first, cells (A,L)=n1 and (A,S)=n2 are filled; S
                    // then reuses n2 for A and gets a new n3 for B, and L's copy links to n2. If S
                    // is handled first, (A,S) and (B,S) are filled and L for A adds (A,L) while
                    // finding (A,S) already present.
                    if (hasLinkPage && !org2oldPk2NewPkTable.contains(belongOrg, linkId)) {
                        org2oldPk2NewPkTable.put(belongOrg, linkId, GlobalIdUtil.genGlobalLongId());
                    }
                }


                // The copy starts from the cleared original, and its id is then replaced with the
                // id reserved in the table for this org and original header.
                DynamicObject newDyn = AdjustOperationUtils.copyDynamicObject(adjustDyn, true);
                newDyn.set("id", org2oldPk2NewPkTable.get(belongOrg, pk));
                // For a linked header, the link source points at the id in the (belong org, link
                // source) cell, which is the source's split copy.
                if (hasLinkPage) {
                    // The table cell for the link source and this org is looked up, not the
                    // original link id, so a linked copy never points at the header that is
                    // deleted below.
                    newDyn.set("linkagelinksource", org2oldPk2NewPkTable.get(belongOrg, linkId));
                }

                // The new number is the old number, the org's number and a fresh global id joined
                // by underscores, for example ADJ01_E100_<id>, so copies for different orgs never
                // share a number.
                String newNumber = String.format("%s_%s_%s", newDyn.getString("number"), BcmThreadCache.findNodeById(modelNum, "Entity", belongOrg).getNumber(), GlobalIdUtil.genGlobalLongId());
                // Numbers longer than 100 characters keep only their first 100, which may cut into
                // the trailing id.
                newDyn.set("number", newNumber.length() > 100 ? newNumber.substring(0, 100) : newNumber);
                // Several copies can share one source, which is why a multimap is used here and
                // why the permissions are later cloned one pair at a time.
                src2tarAdjustMap.put(pk, newDyn.getLong("id"));
                // The copy's belonging-org list is rebuilt to contain only the org it was split
                // for.
                AdjustRepairDataServiceHelper.repairHeadBelongOrgList(newDyn, Collections.singletonList(belongOrg), true);
                newSpiltAdjustDynList.add(newDyn);
                // Entries are re-pointed in memory and also queued for the SQL update, because the
                // entry rows themselves are not saved through the ORM here.
                entries.forEach(entry -> {
                    entry.set("adjust", newDyn.getLong("id"));
                    paramsList.add(new Object[] {newDyn.getLong("id"), entry.getLong("id")});
                });

            });

        });

        // Order matters inside the transaction: permission records are cloned by reading the
        // originals' records, so cloning must run before step 4 deletes them, and the originals
        // are deleted only after every entry has been moved to a new header.
        PlatUtil.executeWithTX((tx) -> {
            // 1. 保存拆分后的调整头
            SaveServiceHelper.save(newSpiltAdjustDynList.toArray(new DynamicObject[0]));

            // 2. 拷贝权限记录到拆分后的调整头
            src2tarAdjustMap.entries().forEach(e -> clonePermClassFromSrcAdjust(modelId, Collections.singletonMap(e.getKey(), e.getValue())));
            // 3. 更新调整分录的所属调整id
            DB.executeBatch(BCMConstant.DBROUTE, "update t_bcm_rptadjustdata set fadjustid = ? where fid = ?", paramsList);
            // The entries were changed by direct SQL, so the entity cache for bcm_rptadjustdata is
            // cleared after the update.
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");

            // 4. 删除原调整头的权限记录
            PermClassEntityHelper.deleteEntities(adjustDyMap.keySet(), modelId);
            // 5. 删除原调整头
            DeleteServiceHelper.delete("bcm_rptadjust",
                    new QFBuilder("id", "in", adjustDyMap.keySet()).toArray());


        });

    }

    /**
     * 检查是否过滤
     * 1.成员不存在时过滤。
     * 2.存储类型为标签的成员过滤。
     * 3.数据类型为详细信息、日期、枚举类型时过滤。
     * 4.科目为计算类型，或者科目的借贷方向为无时过滤；投资类功能下，科目未勾选抵销科目时过滤。
     * 5.审计线索的数据来源不是分录调整时过滤。
     * @param floatPackKey
     * @return
     */
    public static boolean checkDimFloatPackKey(String modelNum, DimFloatPackKey floatPackKey,AdjustFunctionTypeEnum funcType) {
        // A null pack key places no constraint and passes; an empty key also passes, since
        // allMatch over no entries is true.
        if (floatPackKey == null) {
            return true;
        }
        // Every dimension member in the key must pass; the first member that fails makes the whole
        // key fail.
        return floatPackKey.entrySet().stream().allMatch(entry -> {
            Dimension dim = entry.getKey();
            String memNum = entry.getValue();
            // Each verdict is memoized per thread under the function type, dimension number and
            // member number, so one member is examined once per thread however many keys contain
            // it.
            return BcmThreadCache.get("checkDimFloatPackKey",funcType,dim.getNumber(),memNum, () -> {
                IDNumberTreeNode dimTree = BcmThreadCache.findMemberByNum(modelNum, dim.getNumber(), memNum);
                if (dimTree == IDNumberTreeNode.NotFoundTreeNode) {
                    return false;
                }
                if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                    return false;
                }
                // Text, date and enum data types are rejected for every dimension, before the
                // Account and AuditTrail checks are reached.
                String datatypeIndex = (String) dimTree.getProperty("datatype");
                if (DataTypeEnum.TXT.getOIndex().equals(datatypeIndex) || DataTypeEnum.DATETP.getOIndex().equals(datatypeIndex) || DataTypeEnum.ENUMTP.getOIndex().equals(datatypeIndex)) {
                    return false;
                } else if ("Account".equals(dim.getNumber())) {
                    // A missing iscaltype converts to false, so an account without the property is
                    // not treated as a calculated account.
                    if (Boolean.TRUE.equals(ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false))) {
                        return false;
                    }
                    if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                        return false;
                    }
                    // Only the two investment function types also require the offset flag;
                    // BooleanUtils.isTrue treats a null flag as not set.
                    if (funcType == AdjustFunctionTypeEnum.FUNC_INV || funcType == AdjustFunctionTypeEnum.FUNC_INVPAPER) {
                        if (!BooleanUtils.isTrue((Boolean) dimTree.getProperty("accountpart.isaccountoffset"))) {// isaccountoffset
                            return false;
                        }
                    }

                } else if ("AuditTrail".equals(dim.getNumber())) {// AuditTrail
                    // An audit trail member passes only when its data source equals the
                    // entry-adjustment source index.
                    if (!DataSourceEnum.ENTRYADJUSTMENT.getOIndex().equals(dimTree.getProperty("datasource"))) {
                        return false;
                    }
                }
                return true;
            });
        });
    }

    /**
     * 公共方法
     * <p>生成头实体</p>
     *
     * @param _ctx
     * @param adjustTemplate
     * @param unitOrgTreeNode
     * @return 返回头模型
     */
    public static DynamicObject genHeadDyna(AdjustOperationContext _ctx, IDNumberTreeNode unitOrgTreeNode,
            CommonAdjustTemplateModel adjustTemplate) {
        // Builds an unsaved header with a fresh global id; linkagelinksource 0 marks it as linked
        // to no other header.
        DynamicObject adjustHead = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
        adjustHead.set("id", GlobalIdUtil.genGlobalLongId());
        adjustHead.set("linkagelinksource", 0L);
        // For example template "Goodwill" in fiscal year FY2023 gives the name Goodwill_FY2023.
        adjustHead.set("name", adjustTemplate.getName() + "_" + _ctx.getFyNum());
        adjustHead.set("model", _ctx.getModelId());
        adjustHead.set("scenario", _ctx.getScenarioId());
        adjustHead.set("year", _ctx.getFyId());
        adjustHead.set("period", _ctx.getPeriodId());
        adjustHead.set("modifier", _ctx.getUser());
        adjustHead.set("modifytime", _ctx.getNowTime());
        adjustHead.set("creator", _ctx.getUser());
        adjustHead.set("createtime", _ctx.getNowTime());
        adjustHead.set("spreadjson", null);
        adjustHead.set("data", null);
        adjustHead.set("iscontinuous", null);
        adjustHead.set("process", adjustTemplate.getProcess());
        adjustHead.set("bussnesstype", adjustTemplate.getBussnesstype());
        adjustHead.set("belongorg", unitOrgTreeNode.getId());
        // New headers start in temporary-save status.
        adjustHead.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        adjustHead.set("journaltype", adjustTemplate.getJournaltype());
        adjustHead.set("balancetype", adjustTemplate.getBalancetype());
        adjustHead.set("linkcreatetype", adjustTemplate.getLinkCreateType());
        adjustHead.set("description", ResManager.loadKDString("自动生成-调整底稿分录", "AdjustBatchCreateCommonEntryOperation_2", "fi-bcm-business", new Object[0]));

        // The unit org is written both as belongorg and as entity.
        adjustHead.set("entity", unitOrgTreeNode.getId());

        adjustHead.set("checkrecord", adjustTemplate.getTemplateId());
        adjustHead.set("entrysource", "0");
        adjustHead.set("multiplecurrency", adjustTemplate.getMultiplecurrency());
        adjustHead.set("cvtbeforecurrency", adjustTemplate.getCvtBeforeCurrencyId());
        adjustHead.set("sourcetype", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue());
        adjustHead.set("extendfrom", adjustTemplate.getNumber());
        adjustHead.set("extend", adjustTemplate.getId());

        // 填充模板目录
        adjustHead.set("templatecatalog", adjustTemplate.getAdjustCatalogId());

        // 填充公共维度
        DynamicObjectCollection commembentry = adjustHead.getDynamicObjectCollection("commembentry");
        // The common entry rows copy the template's member for each common dimension, with its
        // sequence.
        DynamicObjectType commonType = commembentry.getDynamicObjectType();
        adjustTemplate.getCommDimensionEntries().forEach(comm -> commembentry.add(InvElimRecorderGenHelper.getCommonDimDynamicObject(commonType, comm.getDimension().getId(), comm.getMember().getId(), comm.getSeq())));

        // 填充明细维度
        DynamicObjectCollection spreadmembentry = adjustHead.getDynamicObjectCollection("spreadmembentry");
        // Spread rows get member 0, because spread dimension values are set per entry in
        // genEntryDyna.
        DynamicObjectType spreadType = spreadmembentry.getDynamicObjectType();
        adjustTemplate.getSpreadDimensionEntries().forEach(spreadDimensionEntry ->
                spreadmembentry.add(InvElimRecorderGenHelper.getSpreadDimDynamicObject(spreadType,
                        spreadDimensionEntry.getDimension().getId(), 0L, spreadDimensionEntry.getSeq())));

        return adjustHead;
    }


    /**
     * 生成分录实体
     *
     * @param _ctx
     * @param adjustTemplate
     * @param unitOrgTreeNode
     * @param line
     * @param packKey
     * @return 返回分录实体
     */
    public static DynamicObject genEntryDyna(AdjustOperationContext _ctx, IDNumberTreeNode unitOrgTreeNode,
            CommonAdjustTemplateModel adjustTemplate, CalcLine line, DimFloatPackKey packKey) {
        // Builds one unsaved entry from a template line; dimension values are layered in a fixed
        // order so later sources override earlier ones.
        DynamicObject adjustData = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
        adjustData.set("model", _ctx.getModelId());

        // 填充公共维度和明细维度
        adjustTemplate.getCommDimensionEntries().forEach(common -> adjustData.set(_ctx.getSctx().getDimensionByNumber(common.getDimension().getNumber()).getFieldmapped(), common
                .getMember() == null ? 0L : common.getMember().getId()));

        // Spread values come from the calculation line's row data, keyed by dimension number, and
        // are stored in the dimension's mapped field; a common dimension with no member is stored
        // as 0.
        adjustTemplate.getSpreadDimensionEntries().forEach(spread -> adjustData.set(_ctx.getSctx().getDimensionByNumber(spread.getDimension().getNumber()).getFieldmapped(), line
                .getEntry().getRowData().get(spread.getDimension().getNumber())));
        adjustData.set("scenario", _ctx.getScenarioId());
        adjustData.set("year", _ctx.getFyId());
        adjustData.set("period", _ctx.getPeriodId());
        // The template's process number is resolved to its member id; the same process number
        // drives the currency branch below.
        adjustData.set("process", BcmThreadCache.findMemberByNum(_ctx.getModelNum(), "Process", adjustTemplate.getProcess()).getId());
        adjustData.set("entity", line.getOrgId());
        adjustData.set("isdefaultcurrency", "1");

        // For a relation process the merge org is the unit org and the currency is the unit org's
        // currency; otherwise the currency comes from the second element of the pair
        // TransMemberUtil returns for the line's org, the process and the number of the currency
        // node found for the entry's current currency value.
        if (OrgRelaProcessMembPool.isRelaProcess(adjustTemplate.getProcess())) {// 报告币
            adjustData.set("merge", unitOrgTreeNode.getId());
            adjustData.set("currency", BcmThreadCache.findMemberByNum(_ctx.getModelNum(), "Currency", unitOrgTreeNode.getCurrency()).getId());
        } else {// 原始币
            IDNumberTreeNode curNode = MemberReader.findCurrencyMemberById(_ctx.getModelNum(), adjustData.getLong("currency"));
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(_ctx.getModelNum(), "Entity", line.getOrgId());
            String currencyNum = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, _ctx.getModelId(), adjustTemplate.getProcess(), curNode.getNumber()).p2;
            adjustData.set("currency", BcmThreadCache.findMemberByNum(_ctx.getModelNum(), "Currency", currencyNum).getId());
        }

        // The pack key is applied after the template dimensions, so a dimension present in both
        // ends up with the pack key's member.
        if (packKey != null) {
            packKey.forEach((dim, memNum) -> adjustData.set(dim.getFieldmapped(), BcmThreadCache.findMemberByNum(_ctx.getModelNum(), dim.getNumber(), memNum).getId()));
        }

        // computeIfAbsent also writes an empty description and calculatecontent back into the
        // line's row data when they are missing.
        adjustData.set("description", line.getEntry().getRowData().computeIfAbsent("description", k -> "").toString());
        String calculatecontent = line.getEntry().getRowData().computeIfAbsent("calculatecontent", k -> "").toString();
        // A debug formula is appended in brackets, for example content "sum" and formula "A+B"
        // give "sum[A+B]".
        if (!StringUtils.isEmpty(line.getDebugFormula())) {
            calculatecontent = calculatecontent.concat("[").concat(line.getDebugFormula()).concat("]");
        }

        adjustData.set("calculatecontent", calculatecontent);
        adjustData.set("checkrecordentry", null);

        // Multi-currency templates fill the pre-conversion amounts, others the normal amounts; a
        // line with the debit-positive direction puts its value on the debit side, every other
        // direction on the credit side. Example: value 100 and debit direction give debit 100,
        // credit 0, and summoney from handleSummoney.
        if ("1".equals(adjustTemplate.getMultiplecurrency())) { //多币种
            adjustData.set("cvtbeforedebit", line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? line.getValue() : 0L);
            adjustData.set("cvtbeforecredit", line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? 0L : line.getValue());
            adjustData.set("cvtbeforesummoney", AdjustOperationUtils.handleSummoney(adjustData.getBigDecimal("cvtbeforedebit"), adjustData.getBigDecimal("cvtbeforecredit")));
        } else { // 单币种
            adjustData.set("debit", line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? line.getValue() : 0L);
            adjustData.set("credit", line.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? 0L : line.getValue());
            adjustData.set("summoney", AdjustOperationUtils.handleSummoney(adjustData.getBigDecimal("debit"), adjustData.getBigDecimal("credit")));
        }

        adjustData.set("differ", 0D);
        adjustData.set("isdefaultcurrency", "1");
        adjustData.set("ruleexpr", line.getRuleExpr());
        // Entries produced here are marked with entry source 10, while the header uses its own
        // entrysource value.
        adjustData.set("entrysource", 10);
        //补充模板前端计算entry的olaporg
        AdjustOperationHelper.fillAdjustDataOfOlapOrg(_ctx.getModelNum(), adjustTemplate.getProcess(), adjustData);
        //填充模板前端计算entry的所属管委会
        AdjustOperationHelper.transformMyCompanyVars(_ctx.getModelNum(), adjustData);
        return adjustData;

    }

    /**
     * 批量保存连联映射
     */
    public static Pair<Set<Long>, Set<Long>> batchInsertLinkMapping(Map<String, Object> _ctx, Map<Long, String> linkMap, Table<Long, Long, Long> linkTable, List<Object> successIds) {

        // Both result sets hold link ids, the table values, not header ids.
        Set<Long> successElimIds = new HashSet<>(16);
        Set<Long> errorElimIds = new HashSet<>(16);

        GlobalIdDistributer gidDistributer = new GlobalIdDistributer(10, 10);
        List<Object[]> linkSqlParamList = new ArrayList<>(16);
        // The table row is the header id, the column the entry id and the value the link id.
        for (Long headId : linkTable.rowKeySet()) {
            // A header absent from successIds writes no mapping, and all its link ids go to the
            // error set.
            if (!successIds.contains(headId)) {
                errorElimIds.addAll(linkTable.row(headId).values());
                continue;
            }
            linkTable.row(headId).forEach((entryId, linkId) -> {
                successElimIds.add(linkId);
                // The sign column takes the link's text from linkMap, or a single space when there
                // is none.
                linkSqlParamList.add(new Object[] {gidDistributer.getLongId(), _ctx.get("model"), _ctx.get("scenario"),
                        _ctx.get("year"), _ctx.get("period"), linkId, headId, entryId, LinkAdjustMappingEnum.API_CHECK_RECORD.getBizType(), linkMap.get(linkId) == null ? " " : linkMap.get(linkId)});
                // Called after each row but only runs once 1000 rows have accumulated, which keeps
                // each batch bounded.
                batchInsertLinkMapping(linkSqlParamList, false);
            });
        }

        // The forced call writes whatever remains below 1000 rows.
        batchInsertLinkMapping(linkSqlParamList, true);
        // Returns success link ids first and error link ids second; a link id found under both a
        // failed and a successful header appears in both sets.
        return Pair.onePair(successElimIds, errorElimIds);

    }

    /**
     * Fixes the batch size for link mapping inserts at 1000.
     */
    private static void batchInsertLinkMapping(List<Object[]> obParams, boolean isForceRun) {
        executeDBBatch(insertLinkMappingSql, obParams, 1000, isForceRun);
    }

    /**
     * Runs the batch only when forced or when the list has reached batchSize, then clears the list
     * so the caller keeps filling it. Example with batchSize 1000: 999 rows unforced do nothing,
     * 1000 rows run and empty the list; an empty list never runs even when forced.
     */
    public static void executeDBBatch(String insertSql, List<Object[]> obParams, int batchSize, boolean isForceRun) {
        if (CollectionUtil.isEmpty(obParams)) {
            return;
        }
        if (isForceRun || obParams.size() >= batchSize) {
            DB.executeBatch(DBRoute.of("bcm"), insertSql, obParams);
            obParams.clear();
        }
    }


    /**
     * Memoized per thread by scenario, year and period; modelId is not part of the cache key.
     */
    public static VersionParam createVersionParam(long modelId, long sceneId, long yearId, long periodId) {
        return BcmThreadCache.get(sceneId, yearId, periodId, "createVersionParam",
                () -> new VersionParam(modelId, sceneId, yearId, periodId));
    }

    /**
     * Wraps a message with its row number in a localized template, for example row 3 and message m
     * give the row-3 text followed by m.
     */
    public static String packRowPfix(Integer row, String log) {
        return String.format(ResManager.loadKDString("第%1$s行：%2$s。", "AdjustOperationHelper_1", "fi-bcm-business", new Object[0]), row, log);
    }

    /**
     * An unknown member never matches; otherwise the member or any of its shared nodes must lie
     * under pNum and be valid for the version.
     */
    public static boolean isMatchIcItem(VersionParam param, String pNum, String icItemNum) {
        IDNumberTreeNode icNode = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(param.getModelId()),
                "InternalCompany", icItemNum);
        if (icNode == IDNumberTreeNode.NotFoundTreeNode) {
            return false;
        }
        // The root number InternalCompany means any parent; otherwise the long number must contain
        // the parent number wrapped in exclamation marks, so IC01 does not match a long number
        // containing !IC011! .
        String newPNum = "InternalCompany".equals(pNum) ? null : "!" + pNum + "!";
        Set<Long> invalidIC = ICVersionServiceHelper.getInvalidIdByParent(param);
        Predicate<IDNumberTreeNode> test = ic -> (newPNum == null
                || ic.getLongNumber().contains(newPNum)) && !invalidIC.contains(ic.getId());
        // A node with no shared nodes is tested alone, because null becomes an empty list.
        return test.test(icNode) || Optional.ofNullable(icNode.getShareNodes())
                .orElseGet(Collections::emptyList).stream().anyMatch(test);
    }

    /**
     * Memoized per thread by the version, member number and range, and returns the numbers of all
     * internal-company members the range item selects.
     */
    public static Set<String> queryIcMemberNumbersByRange(VersionParam param, String memNum, RangeEnum rangeEnum) {
        return BcmThreadCache.get("queryIcMemberNumbersByRange", param, memNum, rangeEnum, () -> {
            String modelNum = MemberReader.findModelNumberById(param.getModelId());
            IDNumberTreeNode icNode = BcmThreadCache.findMemberByNum(modelNum, "InternalCompany", memNum);
            Set<String> result = Sets.newHashSet();
            new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(),
                    rangeEnum.getValue(), false, param.getModelId()).matchItem4Ic(param, item -> result.add(item.number));
            return result;
        });
    }
    /**
     * Same as queryIcMemberNumbersByRange but keyed and driven by member id, and collects ids
     * instead of numbers.
     */
    public static Set<Long> queryIcMemberIdsByRange(VersionParam param, long memId, RangeEnum rangeEnum) {
        return BcmThreadCache.get("queryIcMemberIdsByRange", param, memId, rangeEnum, () -> {
            String modelNum = MemberReader.findModelNumberById(param.getModelId());
            IDNumberTreeNode icNode = BcmThreadCache.findNodeById(modelNum, "InternalCompany", memId);
            Set<Long> result = Sets.newHashSet();
            new MembRangeItem("bcm_icmembertree", icNode.getId(), icNode.getLongNumber(), icNode.getNumber(),
                    rangeEnum.getValue(), false, param.getModelId()).matchItem4Ic(param, item -> result.add((Long) item.id));
            return result;
        });
    }


    /**
     * 拷贝原有调整权限记录
     *
     * @param modelId
     * @param src2tarAdjustMap
     */
    public static void clonePermClassFromSrcAdjust(final long modelId, Map<Long, Long> src2tarAdjustMap) {
        // A null or empty map does nothing.
        if (src2tarAdjustMap == null || src2tarAdjustMap.isEmpty()) {
            return;
        }
        Map<Long/*adjust*/, Long/*perm*/> permClassMap = new HashMap<>(16);
        // Reads the permission class of each source header; only records of type bcm_rptadjust in
        // this model are considered.
        QFBuilder range = new QFBuilder("model", "=", modelId)
                .and("entityname", "=", "bcm_rptadjust")
                .add("entityid", "in", src2tarAdjustMap.keySet());
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_permclass_entity", "entityid,permclass.id", range.toArray(), null);
        try {
            // If a source has several permission records, the one read last wins.
            ds.forEachRemaining(permClass -> {
                permClassMap.put(permClass.getLong("entityid"), permClass.getLong("permclass.id"));
            });
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        List<DynamicObject> list = new ArrayList<>(src2tarAdjustMap.size());
        src2tarAdjustMap.forEach((src, tar) -> {
            long permClassId;
            // A pair is skipped when the source, target or the source's permission class is not a
            // valid long; a source with no record yields 0 and is skipped this way.
            if (!LongUtil.isvalidLong(src) || !LongUtil.isvalidLong(tar) || !LongUtil.isvalidLong(permClassId = permClassMap.getOrDefault(src, 0L))) {
                return;
            }
            DynamicObject permClassDy = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_entity");
            permClassDy.set("entityname", "bcm_rptadjust");
            permClassDy.set("entityid", tar);
            permClassDy.set("model", modelId);
            permClassDy.set("permclass", permClassId);
            list.add(permClassDy);
        });

        // Existing records of every target are deleted, including targets whose source was
        // skipped, so such a target ends up with no permission record.
        PlatUtil.executeWithTX((txHandle) -> {
            DeleteServiceHelper.delete("bcm_permclass_entity", new QFBuilder("entityid", "in", src2tarAdjustMap.values()).toArray());
            // 拷贝权限记录到目标调整
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        });

    }

    /**
     * 批量校验OLAP锁定
     *
     * @param ctx
     * @param adjustIds
     * @return
     */
    public static Map<Long, HashBasedTable<Long, Long, List<String>>> batchCheckOlapDataLockByLinkIds(String specialSourceKey, AbstractContext ctx, Collection<Long> adjustIds,
                                                                                                      Function<Pair<IDynamicObjectModel, List<Pair<String, String>>>, String> func) {
        // Keys are only the requested header ids; each value is a table whose row is the header
        // whose entry is locked (the header itself, its link source or a share header), column the
        // entry id, and value the lock descriptions.
        Map<Long, HashBasedTable<Long, Long, List<String>>> result = new HashMap<>(16);

        // Without a lock dimension for the model, or without a lock plan for the context's
        // scenario, year and period, nothing is checked and the result is empty.
        if (!(LockScopeServiceHelper.isExistLockDim(ctx.getModelId())
                && StageServiceHelper.isExistLockPlan(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId()))) {
            return result;
        }

        Map<Long/*src*/, Long/*link*/> src2LinkRelationMap = new HashMap<>();
        HashMultimap<Long/*src*/, Long/*shareadjust*/> src2ShareRelationMap = HashMultimap.create();
        QFBuilder sourceFilter = new QFBuilder("model", "in", ctx.getModelId());
        // Loads the requested headers and the headers linking to them, so link and share relations
        // in both directions are known.
        sourceFilter.and(new QFilter("id", "in", adjustIds).or("linkagelinksource", "in", adjustIds));
        Set<String> selectFields = new HashSet<>(Arrays.asList("entrysource", "linkagelinksource", "id", "shareentry.shareadjust"));
        DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(selectFields, sourceFilter, null, -1);
        try {
            ds.forEachRemaining(adjust -> {
                long adjustId = adjust.getLong("id");
                String entrySource = adjust.getString("entrysource");

                long linkSourceId = adjust.getLong("linkagelinksource");
                // A header that has a link source and is a source or share header is mapped to its
                // link source.
                if (linkSourceId != 0 && (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrySource)
                        || ElimHeaderSourceEnum.SHARE.getValue().equals(entrySource))) {
                    src2LinkRelationMap.put(adjustId, linkSourceId);
                }

                // Source and source-linkage headers are mapped to their share headers; the share
                // field yields one row per share entry, and a header without shares contributes 0.
                if (ElimHeaderSourceEnum.SOURCE.getValue().equals(entrySource)
                        || ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue().equals(entrySource)) {
                    src2ShareRelationMap.put(adjustId, adjust.getLong("shareentry.shareadjust"));
                }
            });
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // Ids from all relations are checked together; 0 from missing links or shares and null are
        // removed before querying.
        Set<Long> adjustIdSet = new HashSet<>(16);
        adjustIdSet.addAll(adjustIds);
        adjustIdSet.addAll(src2LinkRelationMap.keySet());
        adjustIdSet.addAll(src2LinkRelationMap.values());
        adjustIdSet.addAll(src2ShareRelationMap.keySet());
        adjustIdSet.addAll(src2ShareRelationMap.values());
        adjustIdSet.remove(0L);
        adjustIdSet.remove(null);

        // One entry query and one lock check cover all collected headers.
        HashBasedTable<Long, Long, List<String>> dataLock = batchCheckOlapDataLockByModel(specialSourceKey,ctx, queryElimEntriesForLockCheck(ctx.getModelId(), adjustIdSet), func);

        // Locks are regrouped under each requested id: its own locked entries, those of its link
        // source, and those of each share header.
        for (Long adjustId : adjustIds) {
            dataLock.row(adjustId).forEach((c, v) -> {
                result.computeIfAbsent(adjustId, (a) -> HashBasedTable.create()).put(adjustId, c, v);
            });
            if (src2LinkRelationMap.containsKey(adjustId)) {
                long linkId = src2LinkRelationMap.get(adjustId);
                dataLock.row(linkId).forEach((c, v) -> {
                    result.computeIfAbsent(adjustId, (a) -> HashBasedTable.create()).put(linkId, c, v);
                });
            }
            // A requested id without shares gets an empty set from the multimap, so nothing is
            // added.
            src2ShareRelationMap.get(adjustId).forEach(shareId -> {
                dataLock.row(shareId).forEach((c, v) -> {
                    result.computeIfAbsent(adjustId, (a) -> HashBasedTable.create()).put(shareId, c, v);
                });
            });
        }

        return result;
    }

    /**
     * 批量校验OLAP锁定
     *
     * @param specialSourceKey
     * @param ctx
     * @param adjustIds
     * @return
     */
    public static HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLockByIds(String specialSourceKey, AbstractContext ctx, Collection<Long> adjustIds,
                                                                                       Function<Pair<IDynamicObjectModel, List<Pair<String, String>>>, String> func) {

        // Same gate as batchCheckOlapDataLockByLinkIds, but only the given headers are checked and
        // the table is returned without regrouping.
        if (!(LockScopeServiceHelper.isExistLockDim(ctx.getModelId())
                && StageServiceHelper.isExistLockPlan(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId()))) {
            return HashBasedTable.create();
        }
        return batchCheckOlapDataLockByModel(specialSourceKey,ctx, queryElimEntriesForLockCheck(ctx.getModelId(), adjustIds), func);
    }

    /**
     * Reads every mapped dimension field and its number, plus the header fields the lock check and
     * messages need.
     */
    private static List<IDynamicObjectModel> queryElimEntriesForLockCheck(long modelId, Collection<Long> adjustIdSet) {
        Set<String> fields = new HashSet<>(16);
        fields.add("groupnum");
        fields.add("dseq");
        fields.add("merge");
        fields.add("id");
        fields.add("model");
        fields.add("adjust");
        fields.add("adjust.id");
        fields.add("adjust.number");
        new SchemeContext(modelId).getDimensions().forEach(dim -> {
            fields.add(dim.getFieldmapped());
            fields.add(dim.getFieldmapped() + ".number");
        });
        // 只校验默认币种的分录
        QFilter[] filters = {
                new QFilter("adjust", "in", adjustIdSet),
                new QFilter("isdefaultcurrency", "in", "1")
        };
        // Only default-currency entries are returned, so converted currency rows are never checked
        // for locks.
        return AdjustQueryServiceHelper.loadDataFromDB(AdjustLoadTypeEnum.DataSetRow,
                "bcm_rptadjustdata", String.join(",", fields), filters, null);
    }


    public static HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLockByModel(String specialSourceKey, AbstractContext ctx, Collection<IDynamicObjectModel> entityDataList,
                                                                                         Function<Pair<IDynamicObjectModel, List<Pair<String, String>>>, String> func) {

        HashBasedTable<Long, Long, List<String>> resultMap = HashBasedTable.create();

        // An empty or null collection yields an empty table without any lookups.
        if (CollectionUtil.isEmpty(entityDataList)) {
            return resultMap;
        }

        // Model, scenario, year and period are read from the first entry only, so all entries are
        // expected to share them.
        IDynamicObjectModel tempEntry = entityDataList.iterator().next();
        long modelId = tempEntry.getBaseDataId("model");
        long scenarioId = tempEntry.getBaseDataId("scenario");
        long yearId = tempEntry.getBaseDataId("year");
        long periodId = tempEntry.getBaseDataId("period");
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = BcmThreadCache.findNodeById(modelNum, "Scenario", scenarioId).getNumber();
        String yearNum = BcmThreadCache.findNodeById(modelNum, "Year", yearId).getNumber();
        String periodNum = BcmThreadCache.findNodeById(modelNum, "Period", periodId).getNumber();

        // 要校验的币种
        Set<String> currencySet = entityDataList.stream().map(p -> BcmThreadCache.findNodeById(modelNum,
                "Currency", p.getBaseDataId("currency")).getNumber()).collect(Collectors.toSet());

        // 要校验的维度
        List<Dimension> lockDims = DataLockHelper.getLockDims(modelId);
        // 根据组织分组
        Map<String, List<IDynamicObjectModel>> belongOrgGroupByMap = entityDataList.stream().collect(Collectors.groupingBy(entry -> {
            // Entries are grouped by the org the lock applies to: the merge org for relation
            // processes, otherwise the entry's own entity.
            if (OrgRelaProcessMembPool.isRelaProcess(BcmThreadCache.findNodeById(modelNum,
                    "Process", entry.getBaseDataId("process")).getNumber())) {
                return BcmThreadCache.findNodeById(modelNum, "Entity", entry.getBaseDataId("merge")).getNumber();
            } else {
                return BcmThreadCache.findNodeById(modelNum, "Entity", entry.getBaseDataId("entity")).getNumber();
            }
        }));
        // 如果已开启数据锁定,则进行校验
        MultiDimLockScope multiDimLockScope = MultiDimLockService.getInstance().queryMultiDimLockScope(modelId, belongOrgGroupByMap.keySet(), sceneNum, yearNum, periodNum, currencySet);
        // Both lock dimensions and an active data lock in the scope are required; otherwise the
        // table stays empty and no trace log is published.
        if (!CollectionUtil.isEmpty(lockDims) && multiDimLockScope.isDataLock()) {
            AdjustCheckContext _ctx = new AdjustCheckContext(modelId, scenarioId, yearId, periodId);
            _ctx.getTraceLog().setDimKeys(lockDims.stream().map(Dimension::getNumber).collect(Collectors.toList()));
            _ctx.getTraceLog().setOperTypeEnum(AdjustOperTypeEnum.OLAPDATALOCKCHECK_OPERATION);
            _ctx.getTraceLog().setSpecialSourceKey(specialSourceKey);
            belongOrgGroupByMap.forEach((entityNum, entries) -> {
                // 每条分录的锁定维度成员, 用完即清空
                Map<String, String> lockDimMemNumMap = new HashMap<>(16);
                for (IDynamicObjectModel entry : entries) {
                    // 判断是否维度锁定
                    for (Dimension lockDim : lockDims) {
                        lockDimMemNumMap.put(lockDim.getNumber(), BcmThreadCache.findNodeById(modelNum,
                                lockDim.getNumber(), entry.getBaseDataId(lockDim.getFieldmapped())).getNumber());
                    }
                    // Entity and Currency are written after the lock dimensions, so they replace
                    // any lock-dimension values under those keys; Entity is the group key, which
                    // is the merge org for relation processes.
                    lockDimMemNumMap.put("Entity", entityNum);
                    lockDimMemNumMap.put("Currency", BcmThreadCache.findNodeById(modelNum,
                            "Currency", entry.getBaseDataId("currency")).getNumber());
                    // The first element tells whether the member combination is locked; the second
                    // lists the locking pairs, rendered as first(second).
                    Pair<Boolean, List<Pair<String, String>>> lockPair = multiDimLockScope.isLocked(lockDimMemNumMap);
                    if (lockPair.p1) {
                        List<String> lockList = lockPair.p2.stream().map(p -> String.format("%s(%s)", p.p1, p.p2))
                                .collect(Collectors.toList());
                        // A second locked entry with the same header and entry id replaces the
                        // earlier list.
                        resultMap.put(entry.getBaseDataId("adjust"), entry.getBaseDataId("id"), lockList);
                        // 自定义的锁定提示
                        String lockInfo = String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|(锁定阶段-%4$s)", "AdjustOperationHelper_7", "fi-bcm-business", new Object[0]),
                                entry.getString("groupnum"), entry.getString("dseq"), lockDimMemNumMap.values(), lockList);
                        // When func is given its text is put before the standard lock info, so
                        // callers can add their own prefix.
                        _ctx.getTraceLog().addTag(func == null ? lockInfo:func.apply(Pair.onePair(entry,lockPair.p2))+lockInfo, () -> "");
                    }
                    lockDimMemNumMap.clear();
                }
            });
            // The trace log is published once after every group has been checked.
            _ctx.getTraceLog().publish();
        }
        return resultMap;

    }

    /**
     * Differs from batchCheckOlapDataLockByModel in three ways: it takes DynamicObjects, reads
     * scenario, year and period from ctx rather than the first entry, and skips only when the
     * model has no lock dimension, without checking for a lock plan.
     */
    public static HashBasedTable<Long, Long, List<String>> batchCheckOlapDataLock(String specialSourceKey, AbstractContext ctx, Collection<DynamicObject> entityDataList,
                                                                                  Function<Pair<DynamicObject, List<Pair<String, String>>>, String> func) {

        HashBasedTable<Long, Long, List<String>> resultMap = HashBasedTable.create();

        if (CollectionUtil.isEmpty(entityDataList)) {
            return resultMap;
        }

        DynamicObject tempEntry = entityDataList.iterator().next();
        // The model still comes from the first entry, so all entries are expected to belong to one
        // model.
        long modelId = DynUtils.getBaseId("batchCheckOlapDataLock", tempEntry, "model");
        if (!LockScopeServiceHelper.isExistLockDim(modelId)) {
            return resultMap;
        }
        long scenarioId = ctx.getScenarioId();
        long yearId = ctx.getFyId();
        long periodId = ctx.getPeriodId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        String sceneNum = BcmThreadCache.findNodeById(modelNum, "Scenario", scenarioId).getNumber();
        String yearNum = BcmThreadCache.findNodeById(modelNum, "Year", yearId).getNumber();
        String periodNum = BcmThreadCache.findNodeById(modelNum, "Period", periodId).getNumber();

        // 要校验的币种
        Set<String> currencySet = entityDataList.stream().map(p -> BcmThreadCache.findNodeById(modelNum,
                "Currency", DynUtils.getBaseId("batchCheckOlapDataLock", p, "currency")).getNumber()).collect(Collectors.toSet());

        // 要校验的维度
        List<Dimension> lockDims = DataLockHelper.getLockDims(modelId);
        // 根据组织分组
        Map<String, List<DynamicObject>> belongOrgGroupByMap = entityDataList.stream().collect(Collectors.groupingBy(entry -> {
            if (OrgRelaProcessMembPool.isRelaProcess(BcmThreadCache.findNodeById(modelNum,
                    "Process", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "process")).getNumber())) {
                return BcmThreadCache.findNodeById(modelNum, "Entity", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "merge")).getNumber();
            } else {
                return BcmThreadCache.findNodeById(modelNum, "Entity", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "entity")).getNumber();
            }
        }));
        // 如果已开启数据锁定,则进行校验
        MultiDimLockScope multiDimLockScope = MultiDimLockService.getInstance().queryMultiDimLockScope(modelId, belongOrgGroupByMap.keySet(), sceneNum, yearNum, periodNum, currencySet);
        if (!CollectionUtil.isEmpty(lockDims) && multiDimLockScope.isDataLock()) {
            AdjustCheckContext _ctx = new AdjustCheckContext(modelId, scenarioId, yearId, periodId);
            _ctx.getTraceLog().setDimKeys(lockDims.stream().map(Dimension::getNumber).collect(Collectors.toList()));
            _ctx.getTraceLog().setOperTypeEnum(AdjustOperTypeEnum.OLAPDATALOCKCHECK_OPERATION);
            _ctx.getTraceLog().setSpecialSourceKey(specialSourceKey);
            belongOrgGroupByMap.forEach((entityNum, entries) -> {
                // 每条分录的锁定维度成员, 用完即清空
                Map<String, String> lockDimMemNumMap = new HashMap<>(16);
                for (DynamicObject entry : entries) {
                    // 判断是否维度锁定
                    for (Dimension lockDim : lockDims) {
                        lockDimMemNumMap.put(lockDim.getNumber(), BcmThreadCache.findNodeById(modelNum,
                                lockDim.getNumber(), DynUtils.getBaseId("batchCheckOlapDataLock", entry, lockDim.getFieldmapped())).getNumber());
                    }
                    lockDimMemNumMap.put("Entity", entityNum);
                    lockDimMemNumMap.put("Currency", BcmThreadCache.findNodeById(modelNum,
                            "Currency", DynUtils.getBaseId("batchCheckOlapDataLock", entry, "currency")).getNumber());

                    Pair<Boolean, List<Pair<String, String>>> lockPair = multiDimLockScope.isLocked(lockDimMemNumMap);
                    if (lockPair.p1) {
                        List<String> lockList = lockPair.p2.stream().map(p -> String.format("%s(%s)", p.p1, p.p2))
                                .collect(Collectors.toList());

                        // 自定义的锁定提示
                        String lockInfo = String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|(锁定阶段-%4$s)", "AdjustOperationHelper_7", "fi-bcm-business", new Object[0]),
                                entry.getString("groupnum"), entry.getString("dseq"), lockDimMemNumMap.values(), lockList);
                        resultMap.put(DynUtils.getBaseId("batchCheckOlapDataLock", entry, "adjust"), DynUtils.getBaseId("batchCheckOlapDataLock", entry, "id"), lockList);
                        _ctx.getTraceLog().addTag(func == null ? lockInfo:func.apply(Pair.onePair(entry,lockPair.p2))+lockInfo, () -> "");
                    }
                    lockDimMemNumMap.clear();
                }
            });
            _ctx.getTraceLog().publish();
        }
        return resultMap;

    }

    /**
     * Either the flag or a referenced pre-conversion currency object is enough to count the header
     * as multi-currency.
     */
    public static boolean isMultipleCurrencyElim(IDynamicObjectModel elim) {
        return elim.getBoolean("multiplecurrency") || elim.get("cvtbeforecurrency") instanceof DynamicObject;
    }


    /**
     * 重置调整头信息
     *
     * @param newElim
     * @param isNoKeepSpreadJson
     */
    public static void resetElim(IDynamicObjectModel newElim, boolean isNoKeepSpreadJson) {
        // Shares, link, workflow and audit fields are cleared so the header behaves as a new
        // temporary-save source header that has not been checked.
        newElim.getDynamicObjectCollection("shareentry").clear();
        newElim.set("allshareorg", null);
        newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
        newElim.set("extend", null);
        newElim.set("extendfrom", null);
        newElim.set("submitter", null);
        newElim.set("submittime", null);
        newElim.set("cancelsubmitter", null);
        newElim.set("cancelsubmittime", null);
        newElim.set("ratifier", null);
        newElim.set("ratifytime", null);
        newElim.set("cancelratifier", null);
        newElim.set("cancelratifytime", null);
        newElim.set("reviewer", null);
        newElim.set("reviewtime", null);
        newElim.set("callbacker", null);
        newElim.set("callbacktime", null);
        newElim.set("modifier", null);
        newElim.set("modifytime", null);
        newElim.set("creator", null);
        newElim.set("createtime", null);
        newElim.set("checkstatus", RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
        newElim.set("iscontinuous", 1);
        newElim.set("linkagelinksource", 0L);
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("checkrecord", null);

        // Only when asked are the spread JSON and data blob dropped; otherwise they are kept for
        // the new header.
        if (isNoKeepSpreadJson) {
            newElim.set("spreadjson", null);
            newElim.set("data", null);
        }

    }

    /**
     * A null header does nothing.
     */
    public static void resetElimCommonEntries(IDynamicObjectModel newElim) {
        if (newElim == null) {
            return;
        }
        // Each common row must have a dimension number, since switching on a null string throws a
        // NullPointerException.
        for (DynamicObject commembentry : newElim.getDynamicObjectCollection("commembentry")) {
            String dimNum = commembentry.getString("comdimension.number");
            // Row ids are cleared and the Year, Period, Scenario and AuditTrail rows take the
            // header's current values; rows for other dimensions keep their member.
            commembentry.set("id", null);
            switch (dimNum) {
                case "Year":
                    commembentry.set("commembid", newElim.getBaseDataId("year"));
                    break;
                case "Period":
                    commembentry.set("commembid", newElim.getBaseDataId("period"));
                    break;
                case "Scenario":
                    commembentry.set("commembid", newElim.getBaseDataId("scenario"));
                    break;
                case "AuditTrail":
                    commembentry.set("commembid", newElim.getBaseDataId("audittrail"));
                    break;
                default:
                    break;
            }
        }

        // Spread rows only lose their ids; their members are left as they are.
        newElim.getDynamicObjectCollection("spreadmembentry").forEach(spreadmemb -> {
            spreadmemb.set("id", null);
        });
    }

    /**
     * copy一个新的分录
     *
     * @param tempEntry
     * @return
     */
    public static IDynamicObjectModel cloneNewEntry(IDynamicObjectModel tempEntry) {
        // Loaded models are copied, and data-set rows are copied field by field into a new
        // bcm_rptadjustdata model; any other model type returns null.
        IDynamicObjectModel newEntry;
        if (tempEntry instanceof LoadDynamicModel) {
            newEntry = tempEntry.copy(true);
        } else if (tempEntry instanceof DataSetDynamicModel) {
            newEntry = new NewDynamicModel("cloneNewEntry", "bcm_rptadjustdata");
            for (String field : ((DataSetDynamicModel) tempEntry).getRowMeta().getFieldNames()) {
                newEntry.set(field, tempEntry.get(field));
            }
        } else {
            return null;
        }
        // The id is cleared so the copy does not carry the source entry's id.
        newEntry.set("id", null);
        return newEntry;
    }

    /**
     * 处理明细分录组织在合并组织下的生效情况
     * <p>
     * 找不到生效组织时清空组织, 否则按需替换为生效组织
     *
     * @param entryClone
     * @param oldOrgNode
     * @return
     */
    public static Pair<Boolean, String> dealEntryEffectEntity(IDynamicObjectModel entryClone, IDNumberTreeNode oldOrgNode) {
        // Entries already flagged ischeckolaporg are left unchanged and reported as successful
        // with no message.
        if (entryClone.getBoolean("ischeckolaporg")) {
            return Pair.onePair(Boolean.TRUE, null);
        }
        boolean isSuccess = true;
        long modelId = entryClone.getBaseDataId("model");
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNum, entryClone.getBaseDataId("process"));
        // Without an explicit old org, the entry's current entity is used.
        IDNumberTreeNode realOldOrgNode = oldOrgNode == null ? BcmThreadCache.findNodeById(modelNum, "Entity", ((Number) entryClone.getBaseDataId("entity")).longValue()) : oldOrgNode;
        String msg = null;
        // Only relation processes are processed; for other processes the entry is untouched and
        // the result is success with a null message.
        if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
            // 取合并组织下生效的组织, 判断是否替换
            Set<Long> effOrgList = InvestServiceHelper.queryEffectiveOrgList(modelId, entryClone.getBaseDataId("scenario"),
                    entryClone.getBaseDataId("year"), entryClone.getBaseDataId("period"),
                    entryClone.getBaseDataId("merge"), realOldOrgNode.getNumber());
            // No effective org under the merge org clears the entity and returns failure with a
            // message naming the group number, sequence and old org.
            if (CollectionUtil.isEmpty(effOrgList)) {
                // 没有生效组织时,清空单位
                entryClone.set("entity", null);
                //不存在生效的合并组织
                msg = String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织“%3$s|%4$s”在当前组织架构找不到链路生效且参与合并的组织。", "AdjustOperationHelper_2", "fi-bcm-business", new Object[0]), entryClone.getString("groupnum"),
                        entryClone.getString("dseq"), realOldOrgNode.getNumber(), realOldOrgNode.getName());
                isSuccess = false;
            } else if (oldOrgNode != null || !effOrgList.contains(realOldOrgNode.getId())) {
                DynamicObject orgDy = AdjustQueryServiceHelper.loadSingle(modelNum, "bcm_entitymembertree", effOrgList.iterator().next());
                entryClone.set("entity", orgDy);
                // 替换
                msg = String.format(ResManager.loadKDString("分组号%1$s序号%2$s的明细分录的组织%3$s|%4$s进行了替换，%5$s->%6$s。", "AdjustOperationHelper_3", "fi-bcm-business", new Object[0]), entryClone.getString("groupnum"),
                        entryClone.getString("dseq"), realOldOrgNode.getNumber(), realOldOrgNode.getName(), realOldOrgNode.getLongNumber(), orgDy.getString("longnumber"));
            }
            // 填充OLAP组织
            AdjustOperationHelper.fillAdjustDataOfOlapOrg(modelNum, entryClone, Boolean.TRUE);
        }
        // The first element is the success flag, the second a message that is null when nothing
        // was changed.
        return Pair.onePair(isSuccess, msg);
    }

    /**
     * 按结转维度组合处理结转年的调整分录
     *
     * @param versionParam
     * @param entryClone
     * @param lossCarrySchemes 结转方案
     */
    public static void changeCarryYearAdjustElim(VersionParam versionParam, IDynamicObjectModel entryClone, List<LossCarryScheme> lossCarrySchemes) {
        String modelNum = MemberReader.findModelNumberById(versionParam.getModelId());
        Map<String, String> dimComb = new HashMap<>(16);
        // With no schemes nothing is built or changed.
        if (!CollectionUtil.isEmpty(lossCarrySchemes)) {
            long memId = 0L;
            // Builds the member combination for every loss-carry dimension, keyed by mapped field
            // and valued by member number.
            for (Dimension dim : LossCarryScheme.getLossCarryDimCtx(versionParam.getModelId()).getDimensions()) {
                // For Entity the merge org is used under relation processes and the entity
                // otherwise; Scenario, Year and Period come from versionParam rather than from the
                // entry.
                if ("Entity".equals(dim.getNumber())) {
                    String processNum = BcmThreadCache.findNodeById(modelNum, "Process",
                            entryClone.getBaseDataId("process")).getNumber();
                    if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                        memId = entryClone.getBaseDataId("merge");
                    } else {
                        memId = entryClone.getBaseDataId("entity");
                    }
                } else if ("Scenario".equals(dim.getNumber())) {
                    memId = versionParam.getSceneId();
                } else if ("Year".equals(dim.getNumber())) {
                    memId = versionParam.getYearId();
                } else if ("Period".equals(dim.getNumber())) {
                    memId = versionParam.getPeriodId();
                } else {
                    memId = entryClone.getBaseDataId(dim.getFieldmapped());
                }
                dimComb.put(dim.getFieldmapped(),
                        BcmThreadCache.findNodeById(modelNum, dim.getNumber(), memId).getNumber());
            }
            // The underlying DynamicObject is passed on, so changes made there land on the clone
            // itself.
            AdjustmentServiceHelper.changeCarryYearAdjustElim(versionParam, dimComb, lossCarrySchemes, (DynamicObject) entryClone.getData());
        }
    }

    /**
     * 控制币精度
     *
     * @param modelId
     * @param entryClone
     */
    public static void dealEntryPrecision(long modelId, String sceneNum, IDynamicObjectModel entryClone) {

        String currencyNum = BcmThreadCache
                .findNodeById(MemberReader.findModelNumberById(modelId), "Currency", entryClone.getBaseDataId("currency"))
                .getNumber();
        String accountNum = BcmThreadCache
                .findNodeById(MemberReader.findModelNumberById(modelId), "Account", entryClone.getBaseDataId("account"))
                .getNumber();
        // The scale depends on both the scenario, currency and account, and all six amounts are
        // rounded half up to it. Example with scale 2: 10.005 becomes 10.01 and 10.004 becomes
        // 10.00.
        int precision = CurrencyScaleHandler.getNewCurrencyScale(modelId, sceneNum, currencyNum, accountNum);
        entryClone.set("debit", entryClone.getBigDecimal("debit").setScale(precision, RoundingMode.HALF_UP));

        entryClone.set("credit", entryClone.getBigDecimal("credit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("summoney", entryClone.getBigDecimal("summoney").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforecredit", entryClone.getBigDecimal("cvtbeforecredit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforedebit", entryClone.getBigDecimal("cvtbeforedebit").setScale(precision, RoundingMode.HALF_UP));
        entryClone.set("cvtbeforesummoney", entryClone.getBigDecimal("cvtbeforesummoney").setScale(precision, RoundingMode.HALF_UP));

    }


    /**
     * 批量设置编码
     *
     * @param entityId
     * @param entityDataList
     */
    public static void batchSetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // Numbers are assigned by position, the i-th number to the i-th object.
        List<String> batchNumberResult = batchGetNumbers(entityId, entityDataList);
        for (int i = 0; i < entityDataList.size(); i++) {
            entityDataList.get(i).set("number", batchNumberResult.get(i));
        }
    }

    /**
     * 批量获取编码
     *
     * @param entityId
     * @param entityDataList
     * @return
     */
    public static List<String> batchGetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // An empty or null list returns an empty list without touching the code rule service.
        if (CollectionUtil.isEmpty(entityDataList)) {
            return Collections.emptyList();
        }
        ICodeRuleService codeRuleService = CodeRuleUtil.getCodeRuleService();
        // Whether a code rule exists is checked against the first object only, and the rule then
        // numbers the whole list.
        if (codeRuleService.isExist(entityId, entityDataList.get(0), null)) {
            List<String> batchNumberResult = CodeRuleUtil.getCodeRuleService().getNumbers(entityId, entityDataList);
            // Fewer numbers than objects is an error; more numbers are accepted and the extras are
            // ignored.
            if (batchNumberResult.size() < entityDataList.size()) {
                throw new KDBizException(ResManager
                        .loadKDString("当前编码规则没有足够的编码可以获取，请检查编码规则配置。",
                                "AdjustOperationHelper_4", "fi-bcm-business", new Object[0]));
            }
            return batchNumberResult;
        }
        // No usable code rule for the first object raises an error.
        throw new KDBizException(ResManager
                .loadKDString("当前编码规则不可用，请检查编码规则配置。", "AdjustOperationHelper_5",
                "fi-bcm-business", new Object[0]));
    }


    /**
     * 解析批量增加分录中的公共父组织
     *
     * @param _ctx
     * @param entrys
     * @param mergeOrgNode
     * @return
     */
    public static IDNumberTreeNode resolveCommonParentNode(AbstractContext _ctx, List<DynamicObject> entrys, IDNumberTreeNode mergeOrgNode) {
        // Detail org numbers are kept to detect when the common node found is itself one of the
        // entries' orgs.
        Set<String> detailOrgSet = new HashSet<>(entrys.size());
        Set<IDNumberTreeNode> temp = new HashSet<>();
        for (DynamicObject entry : entrys) {
            detailOrgSet.add(entry.getString("entity.number"));
            IDNumberTreeNode orgNode = InvestServiceHelper.queryEffectiveOrgNode(_ctx.getModelId(),
                    _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(),
                    mergeOrgNode.getId(), entry.getString("entity.number"));
            // Any entry whose org has no effective node under the merge org aborts the whole call
            // with an error.
            if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                throw new KDBizException(String.format(ResManager
                        .loadKDString("合并节点%1$s下找不到有效的组织节点%2$s。"
                                , "AdjustOperationHelper_6", "fi-bcm-business", new Object[0]),
                        mergeOrgNode.getLongNumber(), entry.getString("entity.number")));
            }
            // The first entry seeds the set with its org path nodes; each later entry intersects
            // it with its own, leaving the nodes common to all.
            if (temp.isEmpty()) {
                OrgPathNode.initParentOrgsStatic(orgNode, temp);
            } else {
                temp.retainAll(OrgPathNode.initParentOrgsStatic(orgNode, Sets.newHashSet()));

            }
        }
        // The highest-level node among the common ones is chosen.
        IDNumberTreeNode highLevelNode = InvDynamicStockRatioHelper.findHighLevel(new ArrayList<>(temp)).iterator().next();
        // When that node is one of the entries' own detail orgs, its parent is returned instead.
        if (detailOrgSet.contains(highLevelNode.getNumber())) {
            // 如果是明细成员, 再往上取一级
            highLevelNode = highLevelNode.getParent();
        }
        return highLevelNode;
    }


    /**
     * 场景版本校验: 引用场景下检查组织在当前年度期间是否已版本化
     * @param ctx  上下文
     * @param adjust 调整头
     * @param adjustDataList 调整分录
     * @return
     */
    public static Pair<Boolean, String> validateSceneVersion(AdjustOperationContext ctx, IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
        long sceneId = adjust.getBaseDataId("scenario");
        long yearId = adjust.getBaseDataId("year");
        long periodId = adjust.getBaseDataId("period");
        // Only quote scenes are checked; any other scene passes.
        if (MergeControlHelper.isQuoteScene(ctx.getModelId(), sceneId)) {
            // The header's process decides the check: for relation processes the header's entity
            // must be versioned, otherwise every entry's entity must be.
            if (OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"))) { // 合并
                Long mergeId = adjust.getBaseDataId("entity");
                if (!MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, mergeId)) {
                    return Pair.onePair(false, AdjustSceneVersionValidator.packErrorMsg(MemberReader.findEntityMemberById(ctx.getModelId(), mergeId).getNumber(),
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            } else { //原始数据
                // All unversioned entry orgs are collected by number, so a single message lists
                // all of them.
                Set<String> closedVersionedOrgSet = adjustDataList.stream().map(adjustData -> adjustData.getBaseDataId("entity"))
                        .filter(entityId -> !MergeControlHelper.isVersionedOrg(ctx.getModelId(), sceneId, yearId, periodId, entityId)
                        ).map(entityId -> MemberReader.findEntityMemberById(ctx.getModelId(), entityId).getNumber())
                        .collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(closedVersionedOrgSet)) {
                    return Pair.onePair(false, AdjustSceneVersionValidator.packErrorMsg(closedVersionedOrgSet,
                            MemberReader.findFyMemberById(ctx.getModelId(), yearId).getNumber(),
                            MemberReader.findPeriodMemberById(ctx.getModelId(), periodId).getNumber()));
                }
            }
        }
        // Passing returns true with a null message.
        return Pair.onePair(true, null);
    }

    /**
     * 重置调整金额节点
     */
    public static void resetMoneyNode(long modelId, String accNum, CurrencyMoneyNode moneyNode, BigDecimal credit, BigDecimal debit, BigDecimal summoney) {
        // The account number is always set, and at most one of debit and credit stays non-null.
        moneyNode.setAccNum(accNum);
        if (isZero(debit)) {
            moneyNode.setDebit(null);
        } else {
            moneyNode.setDebit(debit);
            moneyNode.setCredit(null);
        }
        if (isZero(credit)) {
            moneyNode.setCredit(null);
        } else {
            moneyNode.setDebit(null);
            moneyNode.setCredit(credit);
        }
        // A zero or null summoney is recomputed from the debit and credit left on the node;
        // otherwise the given value is kept.
        if (isZero(summoney)) {
            moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
        } else {
            moneyNode.setSummoney(summoney);
        }
    }

    /**
     * Null counts as zero; compareTo makes 0.00 zero too.
     */
    public static boolean isZero(BigDecimal value) {
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    /**
     * Delegates directly to AdjustOperationUtils.copyDynamicObject.
     */
    public static DynamicObject copyDynamicObject(final DynamicObject entry, boolean isOrmCopy) {
        return AdjustOperationUtils.copyDynamicObject(entry, isOrmCopy);
    }

    /**
     * 校验调整抵销的借贷方是否平衡
     * <p>
     * 按平衡类型分组, 各组借贷差额不超过配置的容差时视为平衡
     *
     * @return 是否平衡
     */
    @Deprecated
    public static boolean checkAdjustDataBalance(long model, String balanceType, Table<String, String, List<IAdjustDataModel>> adjustDatas, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Null data or balance type 2 always counts as balanced; type 1 groups by group number,
        // any other type by org.
        if (adjustDatas == null || "2".equals(balanceType)) {
            return true;
        }
        Map<String, List<IAdjustDataModel>> balanceGroup = balanceGroupBy(balanceType, adjustDatas);
        return checkAllGroupBalance(model, balanceGroup, cvtbeforecurrency, isMultipleCurrency);
    }

    /**
     * 将数据根据平衡设置进行分组
     * <p>
     * 按分组号或按组织分组
     *
     * @param balanceType
     * @param adjustDatas
     * @return
     */
    private static Map<String, List<IAdjustDataModel>> balanceGroupBy(String balanceType, Table<String, String, List<IAdjustDataModel>> adjustDatas) {
        Map<String, List<IAdjustDataModel>> group = new HashMap<>(16);
        // Each cell must contain a default-currency row, because Optional.get throws when none
        // exists; only that row is grouped.
        for (Table.Cell<String, String, List<IAdjustDataModel>> cell : adjustDatas.cellSet()) {
            // 只做默认币种的校验
            AdjustDataCheckBM defaultDataCheckBM = (AdjustDataCheckBM) cell.getValue().stream().filter(IAdjustDataModel::isdefaultcurrency)
                    .findFirst().get();
            String key;
            if ("1".equals(balanceType)) {
                // Rows without a group number share the key noGroupNum, and rows with entity 0
                // share noOrgNum, so they are balanced together as one group.
                key = defaultDataCheckBM.getGroumnum();
                if (StringUtils.isEmpty(key)) {
                    key = "noGroupNum";
                }
            } else {
                if (defaultDataCheckBM.getEntity() == 0L) {
                    key = "noOrgNum";
                } else {
                    key = Long.toString(defaultDataCheckBM.getEntity());
                }
            }
            setGroupMap(key, defaultDataCheckBM, group);
        }
        return group;
    }

    private static void setGroupMap(String groumnum, AdjustDataCheckBM defaultDataCheckBM, Map<String, List<IAdjustDataModel>> group) {
        // Creates the group list on first use and appends the row.
        group.computeIfAbsent(groumnum, a -> new ArrayList<>(10)).add(defaultDataCheckBM);
    }

    /**
     * 校验所有分组下的调整数据借贷是否平衡
     * <p>
     * 未启用多币种且没有换算前币种时, 取默认币种金额
     * 否则取换算前金额
     *
     * @param model
     * @param balanceGroup
     * @param cvtbeforecurrency
     * @param isMultipleCurrency
     * @return
     */
    private static boolean checkAllGroupBalance(long model, Map<String, List<IAdjustDataModel>> balanceGroup, long cvtbeforecurrency, boolean isMultipleCurrency) {
        // Plain debit and credit are used only when the header is neither multi-currency nor has a
        // pre-conversion currency; otherwise the pre-conversion amounts are summed.
        boolean isSingleCurrency = !isMultipleCurrency && cvtbeforecurrency == 0L;
        // The tolerance is read once per model and applies to every group.
        BigDecimal configBalance = ConfigServiceHelper.getAdjustBalance(model);
        for (List<IAdjustDataModel> groupnum : balanceGroup.values()) {

            //借贷初始为0
            BigDecimal debtor = BigDecimal.ZERO;
            BigDecimal lender = BigDecimal.ZERO;
            for (IAdjustDataModel iAdjustDataModel : groupnum) {
                if (!isCalcCurrentRow(iAdjustDataModel, isMultipleCurrency)) {
                    continue;
                }
                BigDecimal debit = isSingleCurrency ? iAdjustDataModel.getDebit() : iAdjustDataModel.getCvtbeforedebit();
                BigDecimal credit = isSingleCurrency ? iAdjustDataModel.getCredit() : iAdjustDataModel.getCvtbeforecredit();
                // A row adds its debit when nonzero, otherwise its credit, so a row with both
                // sides nonzero counts only its debit.
                if (!isBigDecimalEmpty(debit)) {
                    debtor = debtor.add(debit);
                } else if (!isBigDecimalEmpty(credit)) {
                    lender = lender.add(credit);
                }
            }

            // 借贷差额超出配置的容差则不平衡
            if (debtor.subtract(lender).abs().compareTo(configBalance) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as isZero: null or numerically zero.
     */
    public static boolean isBigDecimalEmpty(BigDecimal credit) {
        return credit == null || BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /**
     * 判断当前行是否参与平衡计算
     * <p>
     * 多币种时只计算行类型为空的行
     *
     * @param iAdjustDataModel
     * @param isMultipleCurrency
     * @return
     */
    public static boolean isCalcCurrentRow(IAdjustDataModel iAdjustDataModel, boolean isMultipleCurrency) {
        // Without multi-currency every row counts; with it only rows whose row type is blank.
        return !isMultipleCurrency || kd.bos.dataentity.utils.StringUtils.isBlank(iAdjustDataModel.getEntryrowtype());
    }

    /**
     * 按流程判断是否合并后填充OLAP组织
     *
     * @param modelnum    模型编码
     * @param process     流程编码
     * @param adjustData  调整分录
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, String process, DynamicObject adjustData) {
        // Derives the merge flag from the process number and delegates to the DynamicObject
        // overload.
        boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(process);
        fillAdjustDataOfOlapOrg(modelnum, adjustData, isMerge);
    }

    /**
     * 填充OLAP组织信息
     * <p>
     * 1. 合并时取合并组织下包含明细组织的直接下级
     * 2. 未按实体合并,olap组织等于当前所属组织
     *
     * @param modelnum    模型编码
     * @param adjustData  调整分录
     * @param isMerge     是否为合并报表
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, IDynamicObjectModel adjustData, boolean isMerge) {
        // Entity 0 leaves olaporg untouched; otherwise it is the value getParentDirectChild
        // returns for the merge number and the org's long number when merging, or the org's own
        // number when not.
        Long entityId = adjustData.getBaseDataId("entity");
        String olapOrg = null;
        if (entityId != 0L) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", adjustData.getBaseDataId("merge"));
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber()) : orgNode.getNumber();

            // An empty result leaves olaporg unchanged and is only logged in debug mode.
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(olapOrg)) {
                // 找不到OLAP组织时不填充, 调试模式下记录日志
                if (WatchLoggerUtil.isDebug()) {
                    LOG.error("fillAdjustDataOfOlapOrg.entityId : " + entityId);
                    LOG.error("fillAdjustDataOfOlapOrg.entityNode : " + orgNode.getProperty("cslscheme.number") + orgNode.getLongNumber());
                    LOG.error("fillAdjustDataOfOlapOrg.mergeNode : " + mergeNode.getProperty("cslscheme.number") + mergeNode.getLongNumber());
                    LOG.error(ThrowableHelper.getThreadTrace());
                }
            } else {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }
    /**
     * Same as the overload above, except that merge entries already flagged ischeckolaporg are
     * left as they are and nothing is logged when no org is found.
     */
    public static void fillAdjustDataOfOlapOrg(String modelnum, DynamicObject adjustData, boolean isMerge) {
        if (isMerge && adjustData.getBoolean("ischeckolaporg")) {
            return;
        }
        Long entityId = DynUtils.getBaseId(adjustData, "entity");
        String olapOrg = null;
        if (entityId != 0L) {
            IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelnum, "Entity", entityId);
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelnum, "Entity", DynUtils.getBaseId(adjustData, "merge"));
            olapOrg = isMerge ? AdjustCheckServiceHelper.getParentDirectChild(mergeNode.getNumber(), orgNode.getLongNumber()) : orgNode.getNumber();

            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(olapOrg)) {
                adjustData.set("olaporg", olapOrg);
            }
        }
    }

    /**
     * 补充自定义维度[所属管委会]的值
     * <p>
     * 【所属管委会】为【所属单位】变量时，取与【所属单位】同编码的成员
     *
     * @param modelnum
     * @param adjustData
     */
    public static void transformMyCompanyVars(String modelnum, DynamicObject adjustData) {
        // A mycompany value of 0 is left unchanged.
        long mycompany = adjustData.getLong("mycompany");
        if (mycompany == 0L) {
            return;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelnum, "bcm_mycompanymembertree", mycompany);
        // Only the member that stands for the related-entity system variable is replaced, by the
        // mycompany member whose number equals the entry's entity number.
        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
            //自定义维度，所属管委会填入【所属单位】
            long entity = adjustData.getLong("entity");
            // Entity 0 or an empty entity number leaves the variable member in place.
            String number = entity != 0L ? MemberReader.findEntityMemberById(modelnum, entity).getNumber() : null;
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(number)) {
                adjustData.set("mycompany", MemberReader.findMemberByNumber(modelnum, PresetConstant.MYCOMPANY_DIM, number).getId());
            }
        }
    }

    /**
     * 批量保存带校验
     *
     * @param _ctx
     * @param adjustHeads
     * @param adjustDatas
     * @return
     */
    public static OperationResult saveDataWithCheck(AdjustOperationContext _ctx, final List<DynamicObject> adjustHeads, Map<Long, List<DynamicObject>> adjustDatas) {

        // The bill count is the number of heads passed in, set before validation.
        OperationResult op = new OperationResult();
        op.setBillCount(adjustHeads.size());
        // No heads returns an empty result without running validators.
        if (CollectionUtils.isEmpty(adjustHeads)) {
            return op;
        }
        try {
            Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pars = Pair.onePair(adjustHeads, adjustDatas);

            // The sys-to-MDD flag comes from the context's user objects and defaults to false.
            boolean isSysToMDD = (boolean) _ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE);
            // 必要的业务校验
            AdjustValidatorExecute<Pair<List<DynamicObject>, Map<Long/*head*/, List<DynamicObject>/*data*/>>> validatorExecute = new AdjustValidatorExecute<>(_ctx);
            validatorExecute.setValidateResult(op);
//            1)【数据完整性】校验
            validatorExecute.addValidator(new AdjustCheckDataNotNullValidator());
//            2)【维度完整性】校验
            validatorExecute.addValidator(new AdjustCheckDimMemValidator());
            // 3)档案状态校验
            validatorExecute.addValidator(new AdjustCheckArchiveStatusValidator());
//            4）场景版本校验
            validatorExecute.addValidator(new AdjustSceneVersionValidator());
            // Calls from the check API skip the base-info validator.
            if (!_ctx.isFromEmpCheckAPI()) {
//            5）调整底稿基础信息校验
                validatorExecute.addValidator(new AdjustBaseInfoCheckValidator(isSysToMDD));
            }
            // sys to mdd 情况下 检查锁定状态
            if (isSysToMDD) {
                // Only sys-to-MDD saves add the OLAP lock and sys-to-MDD validators.
                validatorExecute.addValidator(new AdjustCheckOlapLockValidator().setCheck(true));
                validatorExecute.addValidator(new AdjustCheckDataSysToMDDValidator());
            }

            // Numbers are set before validation runs, so validators see the generated numbers, and
            // a code rule error is caught below like any other failure.
            boolean isGenNum = (boolean) _ctx.getUserObject("isGenNum", () -> Boolean.FALSE);
            if (isGenNum) {
                AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", adjustHeads);
            }

            validatorExecute.excute(pars);

            // Saving runs only when heads remain in pars after validation.
            if (!CollectionUtil.isEmpty(pars.p1)) {
                saveData(_ctx, pars);
            }
        } catch (Throwable t) {
            // Any failure, including errors from validators, numbering or saving, clears the
            // success ids and stores the message; nothing is rethrown, so callers must read the
            // result.
            op.getSuccessPkIds().clear();
            op.setMessage(AdjustmentServiceHelper.toString_Adj(t));
        }
        return op;
    }

    private static void saveData(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        // 处理多币种分录
        dealMutiCurrencyEntries(_ctx, pair);
        // All writes below run in one new transaction.
        PlatUtil.executeWithTXNew((tx) -> {
            if (!pair.p1.isEmpty()) {
                // Each head's belong-org list is rebuilt from its entries before the head is
                // saved.
                for (DynamicObject head : pair.p1) {
                    // 根据调整分录修复调整头的归属组织
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(head, pair.p2.getOrDefault(head.getLong("id"), Collections.emptyList()), true);
                }
                //清理自动生成的调整
                if (_ctx.isFromEmpClient()) {
                    List<Long> ids = pair.p1.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    AdjustClearServiceHelper.batchDeleteAutoAdjust("EpmClearAdjust", _ctx.getModelId(),
                            _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), ids);
                }
                // Heads are written with the type of the first head and entries with the type of
                // the first entry, so at least one entry must exist across all heads.
                BusinessDataWriter.save(pair.p1.get(0).getDataEntityType(), pair.p1.toArray());
                List<DynamicObject> dataList = new ArrayList<>(100);
                pair.p2.forEach((k, v) -> dataList.addAll(v));
                BusinessDataWriter.save(dataList.get(0).getDataEntityType(), dataList.toArray());
                //自动创建源头分录ID
                List<Long> sourceIds = pair.p1.stream().filter(e -> AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(e -> e.getLong("id")).collect(Collectors.toList());
                Set<Long> auditElimIds = pair.p1.stream().filter(e -> RptAdjustStatusEnum.AUDIT.status().equals(e.getString("status"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
                if (!sourceIds.isEmpty()) {
                    LinkageMappingService linkageMappingService = new LinkageMappingService(_ctx.getModelId(), _ctx.getFyId(), _ctx.getScenarioId(), _ctx.getPeriodId(), sourceIds, false);
                    LinkageDataCollector linkageDataCollector = linkageMappingService.buildAutoElimLinkage();
                    Map<Long, Long> sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
                    // A linkage built from an audited source is treated as audited too; a linkage
                    // id of 0 is ignored.
                    sourceId2LinkageIdMap.forEach((sourceId, linkageId) -> {
                        if (linkageId != 0L && auditElimIds.contains(sourceId)) {
                            auditElimIds.add(linkageId);
                        }
                    });
                }
                //根据上下文决定是否快扫描
                if (Boolean.TRUE.equals(_ctx.getUserObject("isSysToMDD", () -> Boolean.FALSE))
                        && !auditElimIds.isEmpty()) {
                    // Only sys-to-MDD saves with at least one audited head trigger doSysToMdd.
                    AdjustCheckServiceHelper.doSysToMdd(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), auditElimIds, true);
                }
            }
        });
    }

    /**
     * 初始化币种分录
     * 币种转换调整汇兑
     *
     * @param _ctx
     * @param pair
     */
    private static void dealMutiCurrencyEntries(AdjustOperationContext _ctx, Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair) {
        // Only multi-currency heads whose entity exists and is not a leaf are expanded; entries of
        // other heads keep their lists.
        List<DynamicObject> entries = new ArrayList<>(10);
        for (DynamicObject adjust : pair.p1) {
            if (!adjust.getBoolean("multiplecurrency")) {
                continue;
            }
            IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelId(), DynUtils.getBaseId(adjust, "entity"));

            if (entity == IDNumberTreeNode.NotFoundTreeNode || entity.isLeaf()) {
                continue;
            }

            List<DynamicObject> adjustdatas = pair.p2.getOrDefault(adjust.getLong("id"), Collections.emptyList());
            for (DynamicObject dy : adjustdatas) {
                entries.add(dy);
                // Each entry gets one copy per additional currency for the head's entity and
                // business type, marked non-default. Example: 2 entries and 2 extra currencies
                // give 6 entries, 2 of them default.
                Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(_ctx.getModelId(), entity.getId(), adjust.getString("bussnesstype"));
                for (Long curId : currencySet) {
                    DynamicObject otherCurrDy = AdjustOperationHelper.copyDynamicObject(dy, false);
                    otherCurrDy.set("currency", curId);
                    otherCurrDy.set("isdefaultcurrency", 0);
                    entries.add(otherCurrDy);
                }
            }
        }
        if (!entries.isEmpty()) {
            // 根据汇率表填充辅币
            AdjustConvertService adjConvertSer = new AdjustConvertService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            // All gathered entries, defaults and copies, are converted in a single batch.
            adjConvertSer.batchConvert(entries);

            // Entries are regrouped by their adjust id so rate differences are built per head.
            Map<Long/*head*/, List<DynamicObject>/*data*/> temps = new HashMap<>(16);
            entries.stream().forEach(e -> {
                temps.computeIfAbsent(DynUtils.getBaseId(e, "adjust"), v -> new ArrayList<>(10)).add(e);
            });
            AdjustRateDiffCreateService createRateDiffSer = new AdjustRateDiffCreateService(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId());
            temps.keySet().iterator().forEachRemaining(e -> {
                // Each expanded head's entry list in pair.p2 is replaced by the result of the
                // rate-difference service, which is what saveData then writes.
                pair.p2.put(e, createRateDiffSer.createRateDiffSingleElim(temps.get(e), true));
            });

        }
    }

    public static List<Dimension> getUseBalanceDims(long modelId) {
        // Memoized per thread by model id.
        return ThreadCache.get("balanceDims_" + modelId, () -> {
            boolean isCM048 = ConfigServiceHelper.getBoolParam(modelId, "CM048");
            // 未关闭平衡设置且开启CM048时, 取非系统维度及变动类型维度
            if (!ConfigServiceHelper.getBoolParam(modelId, "closeAdjustBalanceSet") && isCM048) {
                QFilter qf = new QFilter("model", "=", modelId);
                // Non-system dimensions plus the change-type dimension are loaded and wrapped as
                // Dimension objects.
                QFilter qFilter = new QFilter("issysdimension", "=", false).
                        or("number", "=", PresetConstant.CHANGETYPE_DIM);
                qf.and(qFilter);
                return QueryServiceHelper.query("bcm_dimension",
                                "shortnumber,id,dseq,membermodel,issysdimension,name,number,fieldmapped", qf.toArray(), null).stream().map(dy -> new Dimension(dy)).collect(Collectors.toList());
            }
            return Collections.emptyList();
        });
    }

    /**
     * 判断取反符号
     * 根据平衡维度成员的记账方向判断是否取反
     *
     * @param dimDataMap
     * @return
     */
    public static boolean isRedirectNegate(long modelId, Map<String, Long> dimDataMap) {
        // Every balance dimension whose member has a true baldirection flips all bits, so the
        // result is true only for an odd number of such members.
        int balanceVal = 0;
        String modelNum = MemberReader.findModelNumberById(modelId);

        for (Dimension dim : getUseBalanceDims(modelId)) {
            // Member ids are looked up by dimension number; an unknown member makes the whole
            // answer false.
            Long baseId = dimDataMap.get(dim.getNumber());
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
            if (node == IDNumberTreeNode.NotFoundTreeNode) {
                return false;
            }
            Boolean baldirection = (Boolean) node.getProperty("baldirection");
            if (baldirection != null && baldirection) { //存在为真,异或下
                balanceVal ^= 0xFFFFFFFF;
            }
        }
        // Example: one or three flagged members give true, none or two give false, and with no
        // balance dimensions the answer is false.
        return balanceVal == 0xFFFFFFFF;
    }


}
