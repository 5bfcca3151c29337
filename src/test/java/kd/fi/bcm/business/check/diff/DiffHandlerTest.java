/*
 * Checks which diff items CheckUtil.getDiffItems offers for a model and how DiffHandler.balance
 * settles the difference of a hand-built check record. record() builds a fresh record of three
 * entries in group G: a 100 debit on our side, a 90 credit on the other and an empty difference
 * row at index 2. Every case therefore starts from the same state. The seeding call must run
 * before balance so that the model's data exists. amounts() prints an entry's debit, credit and
 * both elimination values.
 */
package kd.fi.bcm.business.check.diff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.DiffModeFormulaHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.key.CheckTmpl;

/** The diff settings: which mode/method pairs are offered, and how each kind settles a difference. */
public class DiffHandlerTest {

    /**
     * Seeds the diff settings and returns getDiffItems' result, a JSON object keyed by setting
     * code with the display name as value.
     */
    private static JSONObject diffItems(String modelId) throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/diff-settings.sql",
                "call", CheckUtil.class.getName() + "#getDiffItems", modelId);
        assertEquals(run.out, 0, run.rc);
        return (JSONObject) run.value("result");
    }

    /**
     * Every setting of the default order is offered, the max row replacement only where the model
     * parameter allows it; direct offset and zero difference come without a method.
     */
    @Test
    public void offeredSettingsFollowTheOrderListAndTheMaxRowParameter() throws Exception {
        JSONObject withMaxRow = diffItems("93201");
        // The key set must equal the default order list exactly, so any extra or missing setting
        // fails.
        assertEquals(new HashSet<>(CheckUtil.diffSettingOrderList), withMaxRow.keySet());
        assertEquals("差额抵销1.最大行替换", withMaxRow.getString("1.4"));
        assertEquals("直接抵销", withMaxRow.getString("5"));
        Set<String> plain = new HashSet<>(CheckUtil.diffSettingOrderList);
        // Codes ending in .4 are the max row replacement, which model 93202 does not offer.
        plain.removeIf(k -> k.endsWith(".4"));
        assertEquals(plain, diffItems("93202").keySet());
        // Every code of the default setting string, split on '#', must be among those offered.
        assertTrue(withMaxRow.keySet().containsAll(Arrays.asList(CheckUtil.DEFEULTDIFFSETTING.split("#"))));
    }

    /** A group of 100 against 90 leaves a difference of 10, settled by the mode and method given. */
    @Test
    public void eachKindOfSettingSettlesTheDifferenceItsWay() throws Exception {
        // Only the seeding is wanted; the returned items are unused.
        HostRun.of("--seed", "src/test/resources/seed/diff-settings.sql", "call", CheckUtil.class.getName() + "#getDiffItems", "93202");
        // offset modes: the difference row takes the difference and offsets it
        CheckRecord rec = record();
        // 100 debit against 90 credit leaves 10; the difference row books it as credit and credit
        // elimination, so difference2 ends at zero.
        DiffHandler.balance(rec, 1, 1);
        assertEquals("0|10|0|10", amounts(di(rec)));
        assertEquals(0, rec.getDifference2().signum());
        assertEquals(new BigDecimal(10), rec.getDifference());
        // kept modes: the difference row shows it but does not offset it
        rec = record();
        // Mode 9 with method 2 books the 10 on the difference row without eliminating it, and
        // difference2 stays unset.
        DiffHandler.balance(rec, 9, 2);
        assertEquals("0|10|0|0", amounts(di(rec)));
        assertNull(rec.getDifference2());
        // direct offset: the difference stays on the record
        rec = record();
        DiffHandler.balance(rec, 5, 0);
        assertEquals(new BigDecimal(10), rec.getDifference2());
        // max row replacement: the largest data row offsets 10 less, the difference row nothing
        rec = record();
        // Mode 2 with method 4: the largest row, the 100 debit, eliminates only 90, matching the
        // 90 credit, so the difference row stays at zero.
        DiffHandler.balance(rec, 2, 4);
        assertEquals("0|0|0|0", amounts(di(rec)));
        // compareTo rather than equals, so the stored value's scale doesn't matter.
        assertEquals(0, new BigDecimal(90).compareTo(rec.getEntries().get(0).getEntrydebelimvalue()));
    }

    /** Mode 4: the template's formula picks the mode; 10 is within 5% of our 100 plus 6, so mode 1 offsets it. */
    @Test
    public void theFormulaPicksTheModeOfTheGroup() throws Exception {
        HostRun.of("--seed", "src/test/resources/seed/diff-settings.sql", "call", CheckUtil.class.getName() + "#getDiffItems", "93202");
        CheckRecord rec = record();
        // record() builds no template, so one is set here; the resolved formula must be derived
        // from the raw one before balance reads it.
        rec.setTmpl(new CheckTmpl());
        // For this record, 10 <= 100*5%+6 = 11 holds, so the formula picks mode 1 and the record
        // settles as in the mode-1 case above.
        rec.getTmpl().setDiffModeFormula("差额<=我方金额*5%+6:1;3");
        rec.getTmpl().setResolvedFormula(DiffModeFormulaHelper.resolveFormulaForCheckCtx(rec.getTmpl().getDiffModeFormula()));
        DiffHandler.balance(rec, 4, 1);
        assertEquals("0|10|0|10", amounts(di(rec)));
    }

    private static CheckRecord record() {
        CheckRecord rec = new CheckRecord();
        rec.setModelid(93202L);
        rec.getEntries().add(entry(rec, true, false, 100, 0));
        rec.getEntries().add(entry(rec, false, false, 0, 90));
        rec.getEntries().add(entry(rec, false, true, 0, 0));
        return rec;
    }

    private static CheckRecord.Entry entry(CheckRecord rec, boolean ab, boolean di, int debit, int credit) {
        CheckRecord.Entry e = rec.new Entry();
        e.setGroup("G");
        e.setAb(ab);
        e.setDi(di);
        // dc is -1 for the difference row, 1 for a row with a debit and 0 otherwise, so the 90
        // credit row gets 0.
        e.setDc(di ? -1 : debit != 0 ? 1 : 0);
        e.setEntrydebit(new BigDecimal(debit));
        e.setEntrycredit(new BigDecimal(credit));
        return e;
    }

    private static CheckRecord.Entry di(CheckRecord rec) {
        return rec.getEntries().get(2);
    }

    private static String amounts(CheckRecord.Entry e) {
        // intValue drops any fraction, which is enough here because all amounts are whole.
        return e.getEntrydebit().intValue() + "|" + e.getEntrycredit().intValue() + "|"
                + e.getEntrydebelimvalue().intValue() + "|" + e.getEntrycreelimvalue().intValue();
    }
}
