/*
 * Decides, for each dimension combination, whether a set of extra rules applies, without changing
 * the existing checks. doPrePareData runs once per query. It collects the model's audit-trail
 * members whose data source is table adjustment, and it notes whether the fixed organization is a
 * non-leaf or label member. doCheckSingle then tests each combination against intercompany,
 * currency, merge-state and adjustment rules. Any rule that matches returns false, and only a
 * combination that matches none of them returns true.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 扩展的控制判断，尽量不影响之前既有的权限判断功能
 *
 */
public class ExtBizAccess extends AbstractBizStatusAccess {

    /**
     * 固定组织为非明细或标签组织
     */
    private boolean isNotDetailedLabelOrg = false;

    /**
     * 录入类审计线索
     */
    private static Set<String> inputATs = Sets.newHashSet("EntityInput", "DataCollection");

    /**
     * 数据来源为表调的审计线索
     */
    private Set<String> cwpAt;

    public ExtBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        Map<String, String> fixDimension = queryCommandInfo.getFixDimension();
        // Reads every audit-trail member of the current model together with its data source. cwpAt
        // is built from these rows, so the rules in doCheckSingle that use it depend on this
        // method having run first.
        DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree",
                "number,datasource", new QFilter[] { new QFilter("model.id", "=", Long.valueOf(getModelId())) });

        // Keeps only the members whose data source index equals the table-adjustment index.
        // doCheckSingle later uses these members to exempt ERAdj and RAdj combinations.
        cwpAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex()))
                .map(m -> m.getString("number")).collect(Collectors.toSet());
        // Looks only at the organization in the fixed dimensions. The flag therefore applies to
        // every combination in the query, and doCheckSingle does not check each combination's own
        // organization for it.
        if (isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), fixDimension.get(DimTypesEnum.ENTITY.getNumber()))) {
            isNotDetailedLabelOrg = true;
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        IDNumberTreeNode org = getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        IDNumberTreeNode scene = getMember(DimTypesEnum.SCENARIO.getNumber(),
                comb.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode year = getMember(DimTypesEnum.YEAR.getNumber(), comb.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = getMember(DimTypesEnum.PERIOD.getNumber(), comb.get(DimTypesEnum.PERIOD.getNumber()));

        // 固定币种为DC或EC时，取组合中的币种
        String currencyNum = getFixDimension().get(DimTypesEnum.CURRENCY.getNumber());
        // If the fixed currency is DC or EC, each combination's own currency is used instead. For
        // example, a fixed EC with a combination currency CNY gives currencyNum CNY.
        if (currencyNum.equals("DC") || currencyNum.equals("EC")) {
            currencyNum = comb.get(DimTypesEnum.CURRENCY.getNumber());
        }
        // Gets the target currencies that conversion produces for this organization, scenario,
        // year and period. The IRpt rules use this set to test whether a foreign currency is a
        // conversion target.
        Set<String> lockCvtCurrencyNumberSet = ConvertServiceHelper.getAllConvertTargetCurNumSet(getModelId(),
                scene.getId(), year.getId(), period.getId(), org.getId());

        String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());

        // If a Boolean true is stored in the thread cache under isWithCwp, every combination
        // returns false before any rule below is tested.
        Object isWithCwp = ThreadCache.get("isWithCwp");
        if (isWithCwp instanceof Boolean && (boolean) isWithCwp) {
            return false;
        }

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getQueryCommandInfo().getModelNumber(),
                comb.get(DimTypesEnum.ENTITY.getNumber()));
        // The combination counts as local currency when currencyNum equals the currency set on the
        // organization member. For example, if the organization's currency is CNY and the
        // combination's currency is CNY, isEC is true.
        boolean isEC = currencyNum.equals(orgNode.getCurrency());

        // The four rules below pair up by organization type. A detail organization is exempt
        // whenever it matches, while a non-leaf or label organization is exempt only when the
        // group is not in merge.
        boolean isPOrg = isNotDetailedLabelOrg;
        boolean isInMerge = _ctx.getQueryCommandInfo().isBizGroupInMerge();
        // 明细组织，申报内部往来，本币，录入类审计线索
        if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
            return false;
        }
        // 非明细组织，申报内部往来，本币，录入类审计线索，不在合并中
        if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
            return false;
        }
        // 明细组织，内部往来，外币不在折算目标币种中
        if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)
                && !lockCvtCurrencyNumberSet.contains(currencyNum)) {
            return false;
        }
        // 非明细组织，内部往来，外币不在折算目标币种中，不在合并中
        if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)
                && (!lockCvtCurrencyNumberSet.contains(currencyNum)) && !isInMerge) {
            return false;
        }

        // Looks up the merge data source configured for this organization in the given scenario,
        // year and period. It is keyed by organization id, and the result is null when the
        // organization has no entry.
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(getModelId(), scene.getId(), year.getId(),
                period.getId());
        String mdSource = mdsMap.get(orgNode.getId());
        // 贡献值法组织的申报内部往来本币录入数据
        if (isPOrg && MergeDataSourceEnum.CSTE.getIndex().equals(mdSource) && isInMerge && "EIRpt".equals(processNumber)
                && "EntityInput".equals(at) && isEC) {
            return false;
        }
        // 企业过程调整下的表调审计线索
        if ("ERAdj".equals(processNumber) && cwpAt.contains(at)) {
            return false;
        }
        // 过程调整下的表调审计线索
        if ("RAdj".equals(processNumber) && cwpAt.contains(at)) {
            return false;
        }

        // A combination that matches none of the exemptions above returns true.
        return true;
    }

    public boolean isLeafOrLabel(String dimNumber, String memNum) {
        // The result is cached per thread under "lf" plus the dimension and member numbers. It is
        // true when the member is not a leaf or its storage type is label.
        return (Boolean) ThreadCache.get("lf" + dimNumber + memNum, () -> {
            IDNumberTreeNode member = getMember(dimNumber, memNum);
            return !member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType();
        });
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ExtBizControl.getCode();
    }

}
