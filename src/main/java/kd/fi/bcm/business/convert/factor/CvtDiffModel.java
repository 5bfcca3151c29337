/*
 * Parses the left V formula of a conversion difference into the members of its target cell, and
 * evaluates the right side separately. The constructor extracts every quoted short.member
 * parameter, maps the short number to a dimension number, fills a missing year and period from the
 * context, then orders the members by the context's selected dimensions. setRightresult must run
 * before getRightresult is read, since the result is 0 until then.
 */
package kd.fi.bcm.business.convert.factor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * One conversion difference: the cell it is written to (the left V formula, whose parameters are
 * "short number.member") and the calculated right side. The cell's members are given in the order
 * of the saved dimensions: all dimensions but org, scenario and currency, which the save fixes;
 * year and period not named take the conversion's.
 */
public class CvtDiffModel {

    /**
     * Captures the text inside each pair of double quotes, so unquoted parameters are never seen.
     */
    private static final Pattern PARAM = Pattern.compile("\"([^\"]*)\"");
    /**
     * The dimensions left out of leftParams because the save sets them.
     */
    private static final List<String> FIXED = Arrays.asList(PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM,
            PresetConstant.CURRENCY_DIM);

    private final ExpressStatus rightStatus;
    private final Map<String, String> dim2Member = new HashMap<>(16);
    private final String[] leftParams;
    private BigDecimal rightresult = BigDecimal.ZERO;

    public CvtDiffModel(String leftFormula, ExpressStatus rightStatus, ICvtContext ctx, Map<String, Integer> dimOrderMap) {
        this.rightStatus = rightStatus;
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(ctx.getModelVo().number);
        Matcher m = PARAM.matcher(leftFormula);
        while (m.find()) {
            String param = m.group(1);
            // The split is at the first dot, so a member number containing dots stays whole: A.1.2
            // gives short number A and member 1.2; a parameter with no dot, or starting with one,
            // is skipped.
            int dot = param.indexOf('.');
            // Only the key set of dimOrderMap is used, to accept a short number; its values play
            // no part here.
            if (dot > 0 && dimOrderMap.containsKey(param.substring(0, dot))) {
                String dimNumber = short2Number.get(param.substring(0, dot));
                if (dimNumber != null) {
                    dim2Member.put(dimNumber, param.substring(dot + 1));
                }
            }
        }
        // putIfAbsent keeps a year or period the formula names and fills it from the conversion
        // otherwise.
        dim2Member.putIfAbsent(PresetConstant.FY_DIM, ctx.getCvtYearVo().number);
        dim2Member.putIfAbsent(PresetConstant.PERIOD_DIM, ctx.getCvtPeriodVo().number);
        List<String> params = new ArrayList<>(16);
        for (String dim : ctx.getSelectDimKes()) {
            // A selected dimension that the formula does not name, other than year and period,
            // gets a null entry, so leftParams always has one slot per non-fixed selected
            // dimension.
            if (!FIXED.contains(dim)) {
                params.add(dim2Member.get(dim));
            }
        }
        this.leftParams = params.toArray(new String[0]);
    }

    public String getLeftAccountNumber() {
        // Null when the formula names no account parameter.
        return dim2Member.get(PresetConstant.ACCOUNT_DIM);
    }

    public String[] getLeftParams() {
        return leftParams;
    }

    /** Reads the calculated right side; a failed or empty calculation gives 0. */
    public void setRightresult(CalculateService service) {
        Object value = service.evalExpress(rightStatus);
        if (value instanceof BigDecimal) {
            rightresult = (BigDecimal) value;
        } else if (value instanceof Number) {
            // Other Number types go through their string form, so a Double 1.5 becomes 1.5; any
            // non-number result, null included, gives 0.
            rightresult = new BigDecimal(value.toString());
        } else {
            rightresult = BigDecimal.ZERO;
        }
    }

    public BigDecimal getRightresult() {
        return rightresult;
    }
}
