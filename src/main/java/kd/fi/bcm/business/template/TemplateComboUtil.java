/*
 * Loads a template by id and, area by area, expands each dimension's member ranges into member
 * numbers. Row dimensions are merged per dimension number into ordered sets, while column
 * dimensions are multiplied out one dimension at a time into a cartesian product. An id that
 * yields no template gives an empty list.
 */
package kd.fi.bcm.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;

/**
 * The member combinations of a template's areas. For each area: the row dimensions with every
 * member their ranges take in (the rows float over them), and the combinations of the column
 * members, one map of dimension to member per column combination.
 */
public class TemplateComboUtil {

    private TemplateComboUtil() {
    }

    public static List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> getComboByTemplateId(long templateId) {
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        List<Pair<Map<String, Set<String>>, List<Map<String, String>>>> combos = new ArrayList<>();
        if (template == null) {
            return combos;
        }
        long modelId = template.getModelId();
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            Map<String, Set<String>> floatDims = new HashMap<>(8);
            for (RowDimensionEntry row : area.getRowDimEntries()) {
                // Row entries on the same dimension share one set, so their members are merged,
                // duplicates are dropped and first-seen order is kept.
                floatDims.computeIfAbsent(row.getDimension().getNumber(), k -> new LinkedHashSet<>())
                        .addAll(expand(modelId, row, row.getMembers()));
            }
            List<Map<String, String>> fixed = new ArrayList<>();
            // The product starts from one empty map so the first column dimension has something to
            // extend. With no column dimensions the area gets a single empty combination.
            fixed.add(new HashMap<>(8));
            for (ColDimensionEntry col : area.getColDimEntries()) {
                Set<String> members = expand(modelId, col, col.getMembers());
                // Capacity is the exact product size. For example, 2 combinations times 3 members
                // gives 6; the max with 1 only guards a zero size.
                List<Map<String, String>> next = new ArrayList<>(fixed.size() * Math.max(members.size(), 1));
                for (Map<String, String> combo : fixed) {
                    for (String member : members) {
                        Map<String, String> extended = new HashMap<>(combo);
                        extended.put(col.getDimension().getNumber(), member);
                        next.add(extended);
                    }
                }
                // A column dimension whose ranges match no members would empty the product, so it
                // is skipped and the earlier combinations survive. For example, A={a1,a2} and B={}
                // give [{A=a1},{A=a2}], not an empty list.
                if (!next.isEmpty()) {
                    fixed = next;
                }
            }
            combos.add(Pair.onePair(floatDims, fixed));
        }
        return combos;
    }

    /** the member numbers the members' ranges take in */
    private static Set<String> expand(long modelId, BaseEntry entry, List<Member> members) {
        Set<String> numbers = new LinkedHashSet<>();
        String entityNumber = entry.getDimension().getMemberEntityNumber();
        for (Member m : members) {
            // Every item the range matches for this member and its scope is added by number. When
            // ranges overlap, the set keeps the first occurrence.
            new MembRangeItem(entityNumber, m.getId(), m.getNumber(), m.getScope(), false, modelId)
                    .matchItems(item -> numbers.add(item.getNumber()));
        }
        return numbers;
    }
}
