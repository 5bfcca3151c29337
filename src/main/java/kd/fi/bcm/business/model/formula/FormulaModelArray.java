/*
 * Fetch formula whose account part names several accounts. It keeps the whole list or range text
 * as its account and hands the pieces to AccountCheckParser. formulaOf writes one single-account
 * formula for each piece.
 */
package kd.fi.bcm.business.model.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * A fetch formula over several accounts: the account argument lists them ("1001,1002") or gives a
 * range ("1001:1099"). The account check parser turns it into the sum of one formula per account.
 */
public class FormulaModelArray extends AcctFormulaModel {

    public FormulaModelArray(String formulaStr) {
        super(formulaStr);
    }

    /** whether the account argument of the formula names several accounts */
    static boolean isArray(String accountArg) {
        // Only the text before the first "|" counts, so a comma inside an assist value does not
        // make an array.
        String accounts = accountArg.split("\\|")[0];
        return accounts.contains(",") || accounts.contains(":");
    }

    /** the accounts as written: a list, or the two ends of a range */
    List<String> accountParts() {
        List<String> parts = new ArrayList<>();
        // Splits on both separators and drops blanks, so "1001, 1002," gives 1001 and 1002.
        for (String p : account.split("[,:]")) {
            if (!p.trim().isEmpty()) {
                parts.add(p.trim());
            }
        }
        return parts;
    }

    /**
     * Any colon makes it a range, even when there are more than two parts.
     */
    boolean isRange() {
        return account.contains(":");
    }

    /**
     * The formula of one of the accounts: the same arguments with this account.
     */
    String formulaOf(String oneAccount) {
        List<String> quoted = new ArrayList<>(args.size());
        for (int i = 0; i < args.size(); i++) {
            String value = args.get(i);
            if (i == 2) {
                StringBuilder subject = new StringBuilder(oneAccount);
                assists.forEach((k, v) -> subject.append('|').append(k).append('|').append(v));
                value = subject.toString();
            }
            quoted.add("\"" + value + "\"");
        }
        // No leading "=" is added, so the parser can join the pieces with "+" and put a single "="
        // in front.
        return header + "(" + String.join(",", quoted) + ")";
    }
}
