/*
 * Builds a cash flow query from the formula arguments, sends its JSON to the ledger
 * CashflowService and turns the reply into amount rows. The arguments follow the same order as
 * ACCT, with the account slot holding the cash flow item.
 */
package kd.fi.bcm.business.model.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.model.CashflowQueryParamApi;

/**
 * ACCTCF("org","booktype","cash flow item|assist type|assist value|...","fetch type","year",
 * "period","currency"): an amount of the general ledger cash flow; the fetch type names the amount
 * field (amount, yearamount).
 */
public class AcctCFFormulaModel extends AcctFormulaModel {

    public AcctCFFormulaModel(String formulaStr) {
        super(formulaStr);
    }

    @Override
    public List<Map<String, Object>> query() {
        CashflowQueryParamApi param = new CashflowQueryParamApi();
        param.setOrgNumber(arg(0));
        param.setBookTypeNumber(arg(1));
        param.setPeriodNumber(glPeriod());
        param.setCurrencyNumber(arg(6));
        // An empty fetch type falls back to "amount". The same field is later read from each reply
        // row as that row's amount.
        String field = arg(3).isEmpty() ? "amount" : arg(3);
        param.addSelector(field);
        for (String asst : assists.keySet()) {
            // Each assist type filters on its single value and is also added as a group-by.
            List<String> values = new ArrayList<>(1);
            values.add(assists.get(asst));
            param.setAssgrp(asst, values);
            param.addGroupBy(asst);
        }
        // The account part parsed from the third argument is sent as the only cash flow item.
        param.setCfitemNumbers(new String[]{account});
        String reply = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "CashflowService",
                "getCashFlowAmount", new Object[]{param.toString()});
        return toAmountRows(reply, field);
    }
}
