/*
 * Decides, for each combination, from its audit trail, process and currency. doPrePareData
 * collects the audit-trail numbers marked as entry adjustment and the process numbers whose data
 * source is "2". When the organization is a common dimension, it also loads a table that maps
 * associated members to real process and audit-trail members. doCheckSingle first maps the
 * combination's members through that table, then converts the currency for the organization, and
 * then applies the audit-trail and process rules in order.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 
 * 按审计线索、过程和币种判断录入控制
 * 
 */
public class InputMemberAccess extends AbstractBizStatusAccess {

    // 数据来源为分录调整的审计线索
    private Set<String> adjustAt;

    /**
     * Process numbers whose data source value is "2". A match here makes the final rule in
     * doCheckSingle return true.
     */
    private Set<String> adjustBp;

    /**
     * A table keyed by dimension number and member number, giving the mapped member number. It is
     * empty when the organization is not a common dimension.
     */
    private Table<String, String, String> assoMembs;

    public InputMemberAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InputMemberControl.getCode();
    }

    @Override
    protected void doPrePareData() {
        DynamicObjectCollection atDoc = ReportContextProvider.getDataSourceAT(getModelId());
        DynamicObjectCollection bpDoc = ReportContextProvider.getDataSourceBp(getModelId());
        // Keeps the audit-trail numbers whose data source index equals entry adjustment.
        adjustAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.ENTRYADJUSTMENT.getOIndex()))
                .map(m -> m.getString("number")).collect(Collectors.toSet());
        // Keeps the process numbers whose data source string is exactly "2".
        adjustBp = bpDoc.stream().filter(d -> d.getString("datasource").equals("2")).map(m -> m.getString("number"))
                .collect(Collectors.toSet());
        if (_ctx.isCommonDimsIncludeDim(DimTypesEnum.ENTITY.getNumber())) {
            // Takes element 1 of the organization's common-dimension entry as the member number.
            // The real number is then resolved and cached per thread under "on" plus that number.
            String par_sonNum = (String) _ctx.getQueryCommandInfo().getCommonDims()
                    .get(DimTypesEnum.ENTITY.getNumber())[1];
            String orgRealNum = (String) ThreadCache.get("on" + par_sonNum, () -> MemberReader
                    .findMemberByNumber(_ctx.getQueryCommandInfo().getModelNumber(), DimTypesEnum.ENTITY.getNumber(), par_sonNum)
                    .getNumber());
            // The thread cache key holds the model id and the organization number.
            assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModelExOrg" + getModelId() + "_" + orgRealNum, () -> AssoStorageMemUtil
                    .getAllAssoMembersExcludeOrg(_ctx.getQueryCommandInfo().getModelNumber(), orgRealNum));
        } else {
            // 组织不在公共维度中，不做关联成员转换
            assoMembs = HashBasedTable.create();
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String at = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String process = comb.get(DimTypesEnum.PROCESS.getNumber());
        String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
        // Replaces the process and the audit trail with their associated members when the table
        // has them. Every rule below therefore sees the mapped numbers.
        if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), process)) {
            process = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), process);
        }
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), at)) {
            at = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), at);
        }
        QueryStatusCommandInfo queryCommandInfo = _ctx.getQueryCommandInfo();
        boolean withCwp = queryCommandInfo.isWithCwp();
        // A query with CWP returns false before any member lookup.
        if (withCwp) {
            return false;
        }
        IDNumberTreeNode orgNode = getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        // 按组织转换过程和币种
        Pair<String, String> pair = TransMemberUtil.getTransOrgAndCurbyOrgId(orgNode, orgNode.getModelId(), process, currency);
        // Only the second element of the pair, the converted currency, is used. The process keeps
        // its mapped value.
        currency = pair.p2;
        // For an audit trail in the checker's CWP set, ERAdj gives false, RAdj gives true only in
        // local currency, and any other process gives true. For example, RAdj with USD for a CNY
        // organization gives false.
        if (_ctx.getEffCombChecker().getAtCWPNums().contains(at)) {
            // 排除的是企业过程调整 或者 不是本币的过程调整
            return !"ERAdj".equals(process) && (!"RAdj".equals(process) || (currency.equals(orgNode.getCurrency())));
        } else if ("RAdj".equals(process)) {
            // 排除的是非本币的CWP过程调整
            return !"CWP".equals(at) || (currency.equals(orgNode.getCurrency()));
        } else if ("IRpt".equals(process)) {// 内部往来外币不给录
            // For IRpt, the result is true when the audit trail cannot be written or the currency
            // is the organization's own, and false otherwise.
            return !_ctx.getEffCombChecker().checkAtCanWrite(at) || currency.equals(orgNode.getCurrency());
        }
        IDNumberTreeNode org = getMember(DimTypesEnum.ENTITY.getNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
        // 过程对该组织不可录入时受控
        if (!_ctx.getEffCombChecker().checkBpCanWrite(org.isLeaf(), process)) {
            // Reached only when no rule above matched. The leaf flag and the process decide
            // writability, and an unwritable process returns true.
            return true;
        }
        // Otherwise the result is true only for an entry-adjustment audit trail or a process whose
        // data source is "2".
        return adjustAt.contains(at) || adjustBp.contains(process);
    }

}
