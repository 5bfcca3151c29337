/*
 * Copies adjustment documents to a target organization node, scene, year and period taken from a
 * copy setting, and rebuilds the header dimensions and entries of each copy for that target. The
 * constructor loads the target org row and, when given, the target scene row. These, with the
 * inherited tarYear and tarPeriod, are shared by the validator, the header rewrite and the entry
 * build. Validation switches the permission validator to skip-org mode and checks write permission
 * on the target org. It drops entries whose org is not effective under the target node, and
 * rejects my-company values that cannot be resolved. The overridden hooks then treat documents
 * with an org-relational process as consolidation adjustments bound to the target node, and all
 * others as single-org adjustments.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustCopySetParam;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 跳过组织的复制
 */
public class AdjustSkipOrgCopyOperaiton extends AdjustCopyOperation {

    /**
     * Supplies the target org, scene, year, period, new input currency, template catalog and
     * consolidation scheme used by the hooks below.
     */
    private final AdjustCopySetParam copySetting;
    /**
     * Loaded once as a full bcm_entitymembertree row. Its id, number and isleaf drive the
     * permission check, the effective-org queries, the header and entry org fields, and currency
     * resolution.
     */
    private final DynamicObject tarOrgNode;

    public AdjustSkipOrgCopyOperaiton(Long modelId, List<Long> pkids, AdjustCopySetParam copySetting) {
        // The target scene, year and period come from the copy setting rather than from the source
        // documents.
        super(modelId, copySetting.getTarScene(), copySetting.getTarYear(), copySetting.getTarPeriod(), pkids, false);
        this.copySetting = copySetting;
        this.tarOrgNode = BusinessDataServiceHelper.loadSingle(copySetting.getTarOrg(), "bcm_entitymembertree");
        // This replaces the tarScene value set by the parent constructor with the loaded scene
        // member row. Without a target scene the parent's source scene stays.
        if (copySetting.getTarScene() != null) {
            this.tarScene = BusinessDataServiceHelper.loadSingle(copySetting.getTarScene(), "bcm_scenemembertree");
        }
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        // The parent's validators are registered first, so the permission validator exists before
        // it is switched to skip-org mode below.
        super.onAddValidators(e);

        //替换掉默认的权限
        e.getValidators().stream().filter(validator -> validator instanceof AdjustCheckPermValidator).forEach(validator -> {
            ((AdjustCheckPermValidator) validator).setSkipOrg();
        });

        //添加自己的校验器
        e.addValidator(new AbstractValidator() {
            // Set once per validation run in beforeValidate, so the permission lookup is not
            // repeated for every document.
            boolean isTarOrgNoPerm;

            @Override
            protected void beforeValidate() {
                super.beforeValidate();
                //目标组织是否无写权限
                isTarOrgNoPerm = !PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), "Entity"), tarOrgNode.getLong("id"));
            }

            @Override
            protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {

                // When the target org has no write permission, every document fails with the org
                // number and none of its entries are examined.
                if (isTarOrgNoPerm) {
                    addErrorMessage(adjust, String.format(ResManager.loadKDString("组织%s无权或者只读，不可复制。", "AdjustSkipOrgCopyOperaiton_1", "fi-bcm-business"), tarOrgNode.getString("number")));
                    return;
                }

                // Collects notes about removed entries; they surface only as a warning, and only
                // in debug mode.
                StringBuilder sb = new StringBuilder();
                String processNum = adjust.getString("process");
                // Entries are removed from adjustDataList in place, so the later entry build only
                // sees what survives here.
                if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                    //校验调整单据明细是否需要删除
                    adjustDataList.removeIf(adjustData -> {
                        //目标节点下没有有效的该行组织
                        if (CollectionUtil.isEmpty(InvestServiceHelper.queryEffectiveOrgList(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"),
                                tarPeriod.getLong("id"), tarOrgNode.getLong("id"), adjustData.getString("entity.number")))
                                //设置的配置为 复制不移除 则也不移除
                                && ConfigServiceHelper.getBoolParam(getModelId(), "isDeleteAdjustEntryWhenCopying")) {
                            // Only default-currency rows add a note, so rows of other currencies
                            // are removed without a message.
                            if (adjustData.getBoolean("isdefaultcurrency")) {
                                sb.append(String.format(ResManager.loadKDString("分组号%1$s序号%2$s的分录已被剔除，原因为当前合并节点不包含有效的该行组织(%3$s)或者不参与合并。", "AdjustSkipOrgCopyOperaiton_3", "fi-bcm-business"),
                                        adjustData.getString("groupnum"), adjustData.getString("dseq"), adjustData.getString("entity.number")));
                            }

                            // An entry is dropped only when both hold: no org effective under the
                            // target node matches its entity number, and the model config
                            // isDeleteAdjustEntryWhenCopying is true. Otherwise it is kept.
                            return true;
                        }

                        return false;
                    });
                }

                //校验是否明细组织 明细组织不能手工录入抵销数据
                if (tarOrgNode.getBoolean("isleaf") && !"ERAdj".equals(processNum)
                        && !"RAdj".equals(processNum)) {
                    // A leaf target allows only the ERAdj and RAdj processes. The error does not
                    // return, so the my-company check below can add further errors to the same
                    // document.
                    addErrorMessage(adjust, ResManager.loadKDString("明细组织不可复制抵销类的分录。", "AdjustSkipOrgCopyOperaiton_4", "fi-bcm-business"));
                }

                //非合并调整才需要校验我方组织
                if (!OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                    //我方组织 处理
                    adjust.getDynamicObjectCollection("commembentry")
                            .forEach(commemb -> {
                                // Only my-company dimension rows of the header are checked.
                                if (DimTypesEnum.MYCOMPANY.getNumber().equals(commemb.getString("comdimension.number"))) {

                                    long commembid = commemb.getLong("commembid");
                                    // A zero member id means nothing was chosen, so there is
                                    // nothing to resolve.
                                    if (commembid == 0) {
                                        return;
                                    }

                                    IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_mycompanymembertree", commembid);
                                    // Only the related-entity system variable needs resolving, to
                                    // the my-company member whose number equals the target org
                                    // number. convertMyCompanyVar does the same lookup during the
                                    // entry build, so a missing or label-type member is rejected
                                    // here first.
                                    if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                                        //解析为实际组织
                                        IDNumberTreeNode mc = MemberReader.findMemberByNumber(getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), tarOrgNode.getString("number"));
                                        if (mc == IDNumberTreeNode.NotFoundTreeNode) {
                                            addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织解析找不到指定成员%s。", "AdjustSkipOrgCopyOperaiton_5", "fi-bcm-business"), tarOrgNode.getString("number")));
                                        } else if (StorageTypeEnum.LABEL == mc.getStorageType()) {
                                            addErrorMessage(adjust, String.format(ResManager.loadKDString("我方组织编码%s 不能为标签类。", "AdjustSkipOrgCopyOperaiton_6", "fi-bcm-business"), tarOrgNode.getString("number")));
                                        }
                                    }
                                }
                            });
                }

                // Removal notes are shown only in debug mode; otherwise the removals happen
                // without a message.
                if (WatchLoggerUtil.isDebug() && sb.length() > 0) {
                    addWarningMessage(adjust, sb.toString());
                }
            }

            @Override
            protected String getValidatorKey() {
                return "CheckAdjustSkipOrgCopyOperaiton";
            }
        });


    }


    /**
     * Picks a default belonging org for non-relational copies. The result is cached under the
     * fixed key defBelongOrgDy, so the query is not repeated for every document.
     */
    private DynamicObject queryDefaultMergeDy() {
        return (DynamicObject) ThreadCache.get("defBelongOrgDy", () -> {
            //构建所属组织过滤条件 默认选择一个合并主体
            QFBuilder qf = new QFBuilder("parent.number", "=", "Entity");
            qf.and("cslscheme", "=", copySetting.getCsl());
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "number,id", qf.toArray());
        });
    }

    @Override
    protected void dealAdjustDimension(DynamicObject oldElim, DynamicObject newElim) {
        // Parent handling runs first; this override then re-points the entity dimension.
        super.dealAdjustDimension(oldElim, newElim);

        //处理组织维度
        DynamicObjectCollection commembentry = newElim.getDynamicObjectCollection("commembentry");

        // Each common-member row gets its id cleared, so it is saved as a new row instead of
        // reusing the source row's id.
        for (DynamicObject commemb : commembentry) {
            //原来的就不能要了
            commemb.set("id", null);
            //调整单中存了组织

            if (DimTypesEnum.ENTITY.getNumber().equals(commemb.getString("comdimension.number"))) {

                //调整中没存组织的 补一个所属组织 否则后续无法解析
                if (OrgRelaProcessMembPool.isRelaProcess(oldElim.getString("process"))) {
                    //复制到的也是一个节点
                    commemb.set("commembid", tarOrgNode.getLong("id"));
                } else {
                    // For non-relational processes the entity dimension gets the default
                    // consolidation org, because the header is otherwise left without a belonging
                    // org to resolve.
                    commemb.set("commembid", queryDefaultMergeDy().getLong("id"));
                }
            }
        }
    }

    @Override
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        // The parent copies the other properties first; then the header's org and period fields
        // are pointed at the target according to the process.
        super.dealElimOtherProperities(adjustDy, newElim);
        String processNum = adjustDy.getString("process");

        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            replaceMergeAdjustHead(newElim);
        } else {
            replaceSingleAdjustHead(newElim);
        }
    }

    /**
     * The consolidation header gets the target org as belonging org and entity, plus the target
     * year and period. Unlike the single-org path, the scenario is not set here.
     */
    private void replaceMergeAdjustHead(DynamicObject newElim) {
        //需要重设置数据
        newElim.set("ischeckolaporg", false);
        newElim.set("belongorg", tarOrgNode);
        newElim.set("entity", tarOrgNode);

        // The pre-conversion currency is replaced only for multi-currency documents when a new
        // input currency is given. parseRealCurrency maps the built-in DC and EC members to real
        // currencies.
        if (newElim.getBoolean("multiplecurrency") && copySetting.getNewInputCurrency() != null) {
            newElim.set("cvtbeforecurrency", parseRealCurrency(newElim.getString("process"), copySetting.getNewInputCurrency()));
        }


        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);

        // The template catalog is replaced only when a target catalog is given; otherwise the
        // copied value stays.
        if (copySetting.getTarCalLog() != null) {
            newElim.set("templatecatalog", BusinessDataServiceHelper.loadSingleFromCache(copySetting.getTarCalLog(), "bcm_templatecatalog"));
        }
    }

    /**
     * The single-org header gets the same org fields, and also the target scenario.
     */
    private void replaceSingleAdjustHead(DynamicObject newElim) {
        //需要重设置数据
        newElim.set("belongorg", tarOrgNode);
        newElim.set("entity", tarOrgNode);
        newElim.set("scenario", tarScene);
        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);

        if (copySetting.getTarCalLog() != null) {
            newElim.set("templatecatalog", BusinessDataServiceHelper.loadSingleFromCache(copySetting.getTarCalLog(), "bcm_templatecatalog"));
        }

    }

    @Override
    protected List<DynamicObject> buildNewElimEntries(DynamicObject oldElim, DynamicObject newElim, List<DynamicObject> adjustDataList) {
        // Sized to the source count, although the multi-currency copies below can make the list
        // longer.
        List<DynamicObject> newEntries = new ArrayList<>(adjustDataList.size());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject entryClone = null;
        boolean isLink = isLinkAdjust(oldElim);

        for (DynamicObject adjustData : adjustDataList) {

            // Only default-currency entries are cloned. When conversion is needed, the other
            // currencies are regenerated from each clone instead of being copied from the source.
            if (adjustData.getBoolean("isdefaultcurrency")) {
                //我要默认币别的分录
                entryClone = (DynamicObject) cloneUtils.clone(adjustData.getDataEntityType(), adjustData);
                // A fresh global id keeps the clone from sharing the source row's id.
                entryClone.set("id", GlobalIdUtil.genGlobalLongId());
                entryClone.set("adjust", newElim);
                entryClone.set("scenario", tarScene);
                entryClone.set("year", tarYear);
                entryClone.set("period", tarPeriod);

                if (manJourMem != null) {
                    if (isAutoAdjust(newElim) || isLink) {
                        entryClone.set("audittrail", manJourMem);
                        entryClone.set("checkrecordentry", 0);
                    }
                }

                // Linked documents, and entries whose source is not in the link list, get source 3
                // and mark the header as SOURCE. A non-linked document whose entry came from a
                // link source gets 4 instead.
                if (isLink || !EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource"))) {
                    entryClone.set("entrysource", 3);
                    newElim.set("entrysource", ElimHeaderSourceEnum.SOURCE.getValue());
                } else {
                    entryClone.set("entrysource", 4);
                }

                //附属组织是否改变都要重新校验
                entryClone.set("ischanged", '0');
                entryClone.set("ischeckolaporg", false);

                // For consolidation, the entry's merge org is the target node. Its entity is
                // re-resolved among the orgs effective under that node by entity number; when none
                // exists, entity is null and olaporg gets the target number.
                if (OrgRelaProcessMembPool.isRelaProcess(newElim.getString("process"))) {
                    //当前分录的合并主体
                    entryClone.set("merge", tarOrgNode);
                    DynamicObject entityDyn = queryTarOrgChildren(entryClone.getString("entity.number"));
                    entryClone.set("entity", entityDyn);
                    if (entityDyn == null) {
                        entryClone.set("olaporg", tarOrgNode.getString("number"));
                    }
                } else {
                    // For a single-org copy every entry books to the target org.
                    entryClone.set("entity", tarOrgNode);
                    //涉及到我方组织解析
                    convertMyCompanyVar(newElim, entryClone);
                }


                //针对附属明细做特殊处理
                AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(getModelId()), newElim.getString("process"), entryClone);

                // Uses the member id from the header's currency dimension row, or null when the
                // header has none.
                Long defaultCurr = newElim.getDynamicObjectCollection("commembentry").stream()
                        .filter(p -> DimTypesEnum.CURRENCY.getNumber().equals(p.getString("comdimension.number")))
                        .findFirst()
                        .map(curr -> curr.getLong("commembid")).orElse(null);

                entryClone.set("currency", parseRealCurrency(newElim.getString("process"), defaultCurr));

                //处理按年结转类调整
                changeCarryYearAdjustElim(entryClone);

                //小数位数需要按金额浮点类型小数位拿
                dealEntryPrecision(entryClone);

                // Extra currency copies are made only when conversion is needed and the entity
                // resolved. Each copy is cloned from the finished default clone, so it carries all
                // the fields set above.
                if (isNeedConvert(oldElim) && entryClone.get("entity") != null) {

                    //多币别需要复制其他币别
                    Set<Long> multipleCurrency = AdjustConvertUtil.getMultipleCurrency(getModelId(), tarOrgNode.getLong("id"), newElim.getString("bussnesstype"));
                    for (Long curr : multipleCurrency) {
                        DynamicObject otherCurrEntryClone = (DynamicObject) cloneUtils.clone(entryClone.getDataEntityType(), entryClone);
                        otherCurrEntryClone.set("currency", parseRealCurrency(newElim.getString("process"), curr));
                        // Copies are marked non-default and added before their default entry, so
                        // each default entry follows its currency copies in the list.
                        otherCurrEntryClone.set("isdefaultcurrency", "0");
                        newEntries.add(otherCurrEntryClone);
                    }
                }

                newEntries.add(entryClone);
            }
        }

        //修复所属组织
        AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(newElim, newEntries, true);
        // The list is returned after the header's belonging-org list is repaired from the new
        // entries.
        return newEntries;
    }

    /**
     * Finds the org effective under the target node for the child number. The id 0 means none,
     * which gives null. Otherwise a new object is returned that holds only the id, as a reference.
     */
    private DynamicObject queryTarOrgChildren(String childNum) {
        //因为是合并处理的 所以按合并处理
        Long orgId = InvestServiceHelper.queryEffectiveOrg(getModelId(), tarScene.getLong("id"), tarYear.getLong("id"),
                tarPeriod.getLong("id"), tarOrgNode.getLong("id"), childNum);

        if (orgId == 0) {
            return null;
        }

        DynamicObject orgDy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        orgDy.set("id", orgId);
        return orgDy;
    }

    /**
     * When the header's my-company row holds the related-entity variable, the entry's mycompany is
     * set to the member whose number equals the target org number. Other member ids are left
     * unchanged.
     */
    private void convertMyCompanyVar(DynamicObject adjust, DynamicObject adjustData) {

        //我方组织 处理
        adjust.getDynamicObjectCollection("commembentry")
                .forEach(e -> {
                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(e.getString("comdimension.number"))) {

                        long commembid = e.getLong("commembid");
                        if (commembid == 0) {
                            // This return only leaves the lambda, skipping this row.
                            return;
                        }
                        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), "bcm_mycompanymembertree", commembid);
                        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                            //解析为实际组织
                            IDNumberTreeNode mc = MemberReader.findMemberByNumber(getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), tarOrgNode.getString("number"));
                            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_mycompanymembertree");
                            dy.set("id", mc.getId());
                            dy.set("name", mc.getName());
                            dy.set("number", mc.getNumber());
                            adjustData.set("mycompany", dy);
                            return;
                        }
                    }
                });
    }

    /**
     * Conversion is needed when the source document is multi-currency or already holds a
     * pre-conversion currency object.
     */
    @Override
    protected boolean isNeedConvert(DynamicObject adjustDy) {
        //如果源单据有转换前币别 那么 任何目标 都需要做币别转换
        return adjustDy.getBoolean("multiplecurrency") || adjustDy.get("cvtbeforecurrency") instanceof DynamicObject;
    }

    /**
     * 币别储存内置币别 Number 需要转换为实际选择的成员
     */
    private DynamicObject parseRealCurrency(String processNum, Long currencyId) {
        // Stays null when the currency cannot be resolved, so the caller then sets a null
        // currency.
        DynamicObject currDy = null;
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(getModelNum(), currencyId);

        // An unknown currency id falls back to the EC member, except under RAdj, which ends with
        // null.
        if (currencyNode == IDNumberTreeNode.NotFoundTreeNode && !"RAdj".equals(processNum)) {

            //找不到币别时默认取EC
            currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), "EC");
        }

        if (IDNumberTreeNode.NotFoundTreeNode != currencyNode) {

            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNum(), tarOrgNode.getLong("id"));

            // For DC, a consolidation org (parent Entity) uses its own currency. A non-relational,
            // non-RAdj process also uses the org's own currency; otherwise the parent org's
            // currency is used. For example, RAdj on an org whose parent is not Entity gives the
            // parent's currency. EC always maps to the target org's own currency.
            if ("DC".equals(currencyNode.getNumber())) {

                if ("Entity".equals(orgNode.getParent().getNumber())) {
                    //如果是合并主体
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
                } else if (!OrgRelaProcessMembPool.isRelaProcess(processNum) && !"RAdj".equals(processNum)) {

                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
                } else {
                    //币别栏来源于上一级
                    currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getParent().getCurrency());
                }

            } else if ("EC".equals(currencyNode.getNumber())) {
                //EC取目标组织的币别
                currencyNode = MemberReader.findCurrencyMemberByNum(getModelNum(), orgNode.getCurrency());
            }

            // The full currency row is loaded by the resolved member id.
            currDy = BusinessDataServiceHelper.loadSingleFromCache(currencyNode.getId(), "bcm_currencymembertree");

        }

        return currDy;
    }
}
