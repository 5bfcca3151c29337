/*
 * Fetch formula over general ledger balances. The constructor parses the third argument into an
 * account and its assist pairs. query builds a balance request from the other arguments, sends its
 * JSON to BalanceService and maps the reply so that each row's amount is the value of the fetch
 * type field. unParse writes the formula back from the parsed parts, so a changed account or
 * assist shows in its text.
 */
package kd.fi.bcm.business.model.formula;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.BalanceQueryParamApi;
import kd.fi.bcm.business.model.FormulaModel;

/**
 * ACCT("org","booktype","account|assist type|assist value|...","fetch type","year","period",
 * "currency"): an amount of the general ledger balance. The fetch type names the balance field
 * summed; year and period form the ledger period (a one-digit period is padded).
 */
public class AcctFormulaModel extends FormulaModel {

    protected String account;
    /** assist type -> assist value */
    protected final Map<String, String> assists = new LinkedHashMap<>();
    /**
     * Stays 0 until getAccountItem finds the account, and remains 0 when the lookup has no match.
     */
    protected long accountId;

    public AcctFormulaModel(String formulaStr) {
        super(formulaStr);
        // Runs after super has split the arguments, so arg(2) is ready. No existence check is made
        // at construction.
        parseAssvalStr(formulaStr, arg(2), false);
    }

    @Override
    public void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists) {
        assists.clear();
        // Example: "1001|customer|C01" gives account 1001 and the assist customer = C01.
        String[] parts = subjectStr == null ? new String[0] : subjectStr.split("\\|");
        account = parts.length > 0 ? parts[0] : "";
        // Pairs are read two at a time, and an unpaired trailing type is dropped, so
        // "1001|customer" yields no assist.
        for (int i = 1; i + 1 < parts.length; i += 2) {
            assists.put(parts[i], parts[i + 1]);
        }
        // Queries only when asked and when there is an account. A missing account records a
        // message instead of throwing.
        if (checkAccoutExists && !account.isEmpty()
                && !QueryServiceHelper.exists("bd_accountview", new QFilter("number", "=", account).toArray())) {
            setMsg(String.format(ResManager.loadKDString("科目%s不存在。", "AcctFormulaModel_0", "fi-bcm-business"),
                    account));
        }
    }

    @Override
    public void getAccountItem(long accounttable, long orgid) {
        QFilter qf = new QFilter("accounttable", "=", accounttable).and("number", "=", account);
        accountId = 0L;
        // When several rows match, the id of the last row read is kept.
        QueryServiceHelper.query("bd_accountview", "id", qf.toArray()).forEach(d -> accountId = d.getLong("id"));
        if (accountId == 0L) {
            setMsg(String.format(ResManager.loadKDString("科目%s不存在。", "AcctFormulaModel_0", "fi-bcm-business"),
                    account));
        }
    }

    /** the account argument as written */
    String accountArg() {
        return arg(2);
    }

    /** the ledger period: year followed by the two-digit period */
    protected String glPeriod() {
        String period = arg(5);
        // Pads a single-digit period with a zero, so period "3" becomes "03" after the year text.
        // Longer periods are used as written.
        return arg(4) + (period.length() == 1 ? "0" + period : period);
    }

    @Override
    public List<Map<String, Object>> query() {
        BalanceQueryParamApi param = new BalanceQueryParamApi();
        param.setOrgNumber(arg(0));
        param.setBookTypeNumber(arg(1));
        param.setPeriodNumber(glPeriod());
        param.setCurrencyNumber(arg(6));
        // No default is applied here, so an empty fetch type is sent as an empty selector.
        String field = arg(3);
        param.addSelector(field);
        // A copy is passed, so building the request cannot change the parsed assists.
        Map<String, String> assgrp = new LinkedHashMap<>(assists);
        param.addAccountAssgrp(account, assgrp);
        String reply = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "BalanceService", "getBalance",
                new Object[]{param.toString()});
        return toAmountRows(reply, field);
    }

    /** the rows of a JSON reply, each with the field's value as its amount */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> toAmountRows(String reply, String field) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // A null reply gives an empty list, which excute sums to 0.
        if (reply == null) {
            return rows;
        }
        try {
            for (Object row : (List<Object>) JSONUtils.cast(reply, List.class)) {
                // Each row is copied before AMOUNT is added. When the field is absent the amount
                // is null, and excute skips the row.
                Map<String, Object> map = new LinkedHashMap<>((Map<String, Object>) row);
                map.put(AMOUNT, map.get(field));
                rows.add(map);
            }
        } catch (IOException e) {
            // A parse failure of the reply is rethrown as a system-error KDException.
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        }
        return rows;
    }

    @Override
    public String unParse() {
        List<String> quoted = new ArrayList<>(args.size());
        for (int i = 0; i < args.size(); i++) {
            String value = args.get(i);
            // The third argument is rebuilt from the parsed parts, so account 1001 with customer =
            // C01 becomes 1001|customer|C01.
            if (i == 2) {
                StringBuilder subject = new StringBuilder(account);
                assists.forEach((k, v) -> subject.append('|').append(k).append('|').append(v));
                value = subject.toString();
            }
            quoted.add("\"" + value + "\"");
        }
        // Every argument is quoted and the text starts with "=", for example
        // =ACCT("X","B","1001",...).
        return "=" + header + "(" + String.join(",", quoted) + ")";
    }
}
