/*
 * Expands fetch formulas over several accounts into sums of one formula per account. A list keeps
 * exactly the listed accounts. A range is looked up among the leaf accounts of bd_accountview and
 * cached by its two ends, so one parser reused over a run queries each range at most once.
 */
package kd.fi.bcm.business.model.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.AbstractFormula;

/**
 * Resolves the accounts of fetch formulas over several accounts. Range lookups are kept for the
 * parser's life, so one collection run reads each range once.
 */
public class AccountCheckParser {

    /**
     * The key is from + ":" + to. The cached lists are shared by every formula that uses the same
     * range and are only read.
     */
    private final Map<String, List<String>> rangeCache = new HashMap<>(16);

    /**
     * Rewrites a formula over several accounts into the sum of one formula per account; an
     * account range takes the leaf accounts whose numbers lie in it. A range without accounts
     * leaves a message on the formula.
     */
    public void analyAcctAccount(AbstractFormula formula) {
        // Formulas over a single account are left untouched.
        if (!(formula instanceof FormulaModelArray)) {
            return;
        }
        FormulaModelArray array = (FormulaModelArray) formula;
        List<String> parts = array.accountParts();
        // Only a colon form with exactly two parts counts as a range. "1001:1002:1003" falls
        // through and is treated as a list of three accounts.
        List<String> accounts = array.isRange() && parts.size() == 2 ? range(parts.get(0), parts.get(1)) : parts;
        // When no accounts are found, the formula text is kept and only the message is set.
        if (accounts.isEmpty()) {
            array.setMsg(String.format(ResManager.loadKDString("公式“%s”中的科目不存在。", "AccountCheckParser_0",
                    "fi-bcm-business"), array.getFormulaStr()));
            return;
        }
        List<String> formulas = new ArrayList<>(accounts.size());
        accounts.forEach(a -> formulas.add(array.formulaOf(a)));
        // Example: for accounts 1001 and 1002, ACCT("X","B","1001,1002",...) becomes
        // =ACCT("X","B","1001",...)+ACCT("X","B","1002",...).
        array.setFormulaStr("=" + String.join("+", formulas));
    }

    private List<String> range(String from, String to) {
        return rangeCache.computeIfAbsent(from + ":" + to, key -> {
            List<String> numbers = new ArrayList<>();
            QFilter qf = new QFilter("number", ">=", from).and("number", "<=", to).and("isleaf", "=", true);
            for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "number", qf.toArray(), "number")) {
                // Keeps the first occurrence of each number, in the number order the query
                // returns.
                if (!numbers.contains(row.getString("number"))) {
                    numbers.add(row.getString("number"));
                }
            }
            return numbers;
        });
    }
}
