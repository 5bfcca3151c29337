/*
 * Base of fetch formulas that call a data source and sum the amounts it returns. The constructor
 * splits the formula text into a function name and arguments, which subclasses read through arg. A
 * subclass supplies query, and excute adds up the AMOUNT value of every row and stores the total
 * as the result. Because args is filled during construction, subclass constructors can read
 * arguments right after calling super.
 */
package kd.fi.bcm.business.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A fetch formula of one function, such as ACCT("org","booktype","account",...): its arguments,
 * and the rows its source returns. Executing it sums the amount of the rows.
 */
public abstract class FormulaModel extends AbstractFormula {

    /** the row key holding the amount a query row contributes */
    public static final String AMOUNT = "amount";

    /**
     * Stays empty when the text has no parentheses; otherwise it is the trimmed text before the
     * first "(".
     */
    protected String header = "";
    protected final List<String> args = new ArrayList<>();

    public FormulaModel(String formulaStr) {
        super(formulaStr);
        splitFunction(formulaStr);
    }

    /**
     * Splits NAME(a,"b",c) into the name and the arguments, without their quotes; commas inside
     * quotes or nested parentheses do not split.
     */
    protected final void splitFunction(String formula) {
        // Reset first, so a second call never mixes an old name or old arguments with the new
        // ones.
        header = "";
        args.clear();
        if (formula == null) {
            return;
        }
        String text = formula.trim();
        if (text.startsWith("=")) {
            text = text.substring(1);
        }
        int open = text.indexOf('(');
        // The last ")" closes the call, so nested parentheses inside arguments stay in the inner
        // text.
        int close = text.lastIndexOf(')');
        if (open < 0 || close < open) {
            return;
        }
        header = text.substring(0, open).trim();
        String inner = text.substring(open + 1, close);
        StringBuilder arg = new StringBuilder();
        boolean inQuote = false;
        int depth = 0;
        for (char c : inner.toCharArray()) {
            // Quote marks only toggle the quoted state and are dropped, so "a,b" yields the single
            // argument a,b.
            if (c == '"') {
                inQuote = !inQuote;
                continue;
            }
            if (!inQuote && c == '(') {
                depth++;
            } else if (!inQuote && c == ')') {
                depth--;
            } else if (!inQuote && depth == 0 && c == ',') {
                args.add(arg.toString().trim());
                arg.setLength(0);
                continue;
            }
            arg.append(c);
        }
        // Keeps a trailing empty argument after a comma, so F(a,) gives "a" and "", while F()
        // gives no argument at all.
        if (arg.length() > 0 || !args.isEmpty()) {
            args.add(arg.toString().trim());
        }
    }

    /** the argument at the index, or "" when the formula has fewer */
    protected String arg(int index) {
        return index < args.size() ? args.get(index) : "";
    }

    /**
     * Runs the query and sums the amounts of its rows.
     */
    @Override
    public void excute(Long modelId) {
        List<Map<String, Object>> rows = query();
        if (rows == null) {
            // A null from query counts as zero, the same as an empty list.
            setResult(0D);
            return;
        }
        // BigDecimal keeps the sum exact. Amounts 0.1 and 0.2 add to 0.3 before the single
        // conversion to double.
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            // Rows without an amount are skipped. An amount whose text is not a number throws
            // NumberFormatException.
            Object amount = row.get(AMOUNT);
            if (amount != null) {
                sum = sum.add(new BigDecimal(amount.toString()));
            }
        }
        setResult(sum.doubleValue());
    }

    /**
     * Reads the account of the formula (subjectStr: account|assist type|assist value|...) and,
     * when asked, checks that the account exists.
     */
    public abstract void parseAssvalStr(String formulaStr, String subjectStr, boolean checkAccoutExists);

    /** the rows of the source, each with its amount under AMOUNT */
    public abstract List<Map<String, Object>> query();

    /** resolves the account in the account table of the organisation */
    public abstract void getAccountItem(long accounttable, long orgid);

    /** the formula text of the model */
    public abstract String unParse();
}
