/*
 * Collects adjustment heads and their lines for one fixed model, scenario, year and period, then
 * turns them into storage objects in one pass. Heads are made by the supplied factory and kept in
 * creation order; the last one made is the current head that addEntry writes to, so newAdjustHead
 * must run before the first addEntry. buildDynamic skips heads left without lines, numbers the
 * rest in one batch through the caller's function or the code rule, and returns the head objects
 * with their line objects keyed by head id.
 */
package kd.fi.bcm.common.adjust;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Builds adjustments of one model, scenario, year and period: a head is started with
 * {@link #newAdjustHead(Consumer)}, lines are added to the current head with
 * {@link #addEntry(String, BiConsumer)}, and {@link #buildDynamic()} turns every head that has lines
 * into bcm_rptadjust objects (numbered) and bcm_rptadjustdata objects by head id.
 *
 * @param <H> the kind of head the factory makes
 */
public class AdjustBuilder<H extends IAdjustHead> {

    /** Makes a head for a model, scenario, year and period (for example AdjustHeadDyn::new). */
    @FunctionalInterface
    public interface HeadFactory<H> {
        /**
         * Receives the builder's fixed model, scenario, year and period on every call.
         */
        H create(Long modelId, Long scenarioId, Long yearId, Long periodId);
    }

    private static final String HEAD_ENTITY = "bcm_rptadjust";

    private final Long modelId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final HeadFactory<H> factory;
    /**
     * Every head ever started, in order, including those that end with no lines; buildDynamic
     * filters them.
     */
    private final List<H> heads = new ArrayList<>(16);
    /**
     * Changes only in newAdjustHead; earlier heads stay in heads but take no more lines from
     * addEntry.
     */
    private H current;
    private IntFunction<String[]> codeRuleFunc;

    public AdjustBuilder(Long modelId, Long scenarioId, Long yearId, Long periodId, HeadFactory<H> factory) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.factory = factory;
    }

    /**
     * How the numbers of the heads are got: given the count, an array of that many numbers. A null
     * or empty number leaves the head without one (for the caller to number later). Without this
     * the numbers come from the code rule of bcm_rptadjust.
     */
    public void setCodeRuleFunc(IntFunction<String[]> codeRuleFunc) {
        this.codeRuleFunc = codeRuleFunc;
    }

    /** Starts a new head, which becomes the current one, and lets the caller fill it. */
    public void newAdjustHead(Consumer<H> headFiller) {
        H head = factory.create(modelId, scenarioId, yearId, periodId);
        // The head is recorded and made current before the filler runs, so a filler that calls
        // getCurrent or addEntry reaches this head.
        heads.add(head);
        current = head;
        if (headFiller != null) {
            headFiller.accept(head);
        }
    }

    /** The head started last, or null before any. */
    public H getCurrent() {
        return current;
    }

    /**
     * Adds a line in this group to the current head and lets the caller fill it; the line is in the
     * head's lines before the caller runs, so the caller can remove it again.
     */
    public void addEntry(String groupNum, BiConsumer<H, IAdjustEntry> entryFiller) {
        if (current == null) {
            // Fails at once rather than dropping the line.
            throw new IllegalStateException("AdjustBuilder: no adjustment head to add an entry to, call newAdjustHead first.");
        }
        IAdjustEntry entry = current.addEntry(groupNum);
        if (entryFiller != null) {
            entryFiller.accept(current, entry);
        }
    }

    /**
     * The heads that have lines as objects, numbered, and the objects of their lines by head id.
     * Heads whose lines were all removed are left out.
     */
    public Pair<Collection<DynamicObject>, Map<Long, Collection<DynamicObject>>> buildDynamic() {
        List<DynamicObject> headDyns = new ArrayList<>(heads.size());
        Map<Long, Collection<DynamicObject>> entryDyns = new LinkedHashMap<>(heads.size());
        for (H head : heads) {
            // A head whose lines were all removed is skipped, so it gets no number and no map
            // entry.
            if (head.getEntrys().isEmpty()) {
                continue;
            }
            Pair<DynamicObject, Collection<DynamicObject>> dyn = head.genDynamic();
            headDyns.add(dyn.p1);
            // A LinkedHashMap keyed by head id, so iteration follows head creation order.
            entryDyns.put(head.getId(), dyn.p2);
        }
        if (!headDyns.isEmpty()) {
            // One batch request for all kept heads; the code rule gets the first head object as
            // its template, e.g. three kept heads ask for three numbers.
            String[] numbers = codeRuleFunc != null ? codeRuleFunc.apply(headDyns.size())
                    : CodeRuleServiceHelper.getBatchNumber(HEAD_ENTITY, headDyns.get(0), null, headDyns.size());
            if (numbers != null) {
                // Numbers pair with heads by position, and a shorter array leaves the last heads
                // unnumbered, e.g. two numbers for three heads number only the first two.
                for (int i = 0; i < headDyns.size() && i < numbers.length; i++) {
                    if (numbers[i] != null && !numbers[i].isEmpty()) {
                        headDyns.get(i).set("number", numbers[i]);
                    }
                }
            }
        }
        // Both parts are empty when no head has lines.
        return Pair.onePair(headDyns, entryDyns);
    }
}
