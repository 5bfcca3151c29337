/*
 * Reads dimension members out of a report's spread model. getMemFromFilter looks up one dimension
 * in the common filter map. analysisMemberFromSheet first builds a base map from the filter, page
 * and view-point domains. It then overlays each data cell's own members on a copy of that base and
 * keeps each distinct combination once, in sheet order.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.DimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 从报表（SpreadManager）中解析维度成员
 */
public class SpreadMemUtil {

    private SpreadMemUtil() {
    }

    /**
     * The member of the dimension in the filter, page or view-point area; null when none names it.
     */
    public static String getMemFromFilter(SpreadManager sm, String dimNumber) {
        return sm.getFilter().getCommonFilterDim2MembNums().get(dimNumber);
    }

    /**
     * One map per distinct data cell of the first sheet: dimension number -> the members of the
     * dimension that the cell stands for, taken from the cell itself or else from the filter, page
     * and view-point areas. Only the given dimensions are kept; a dimension that no area names is
     * left out. With selectAll, a page dimension offering more than one member counts as all
     * members and maps to an empty set.
     */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(boolean selectAll, SpreadManager sm,
            TemplateModel template, String[] dims) {
        // Dimensions outside dims are ignored everywhere, both in the areas and in the cells.
        Set<String> wanted = new HashSet<>(java.util.Arrays.asList(dims));
        Map<String, Set<String>> common = new HashMap<>(16);
        // The areas are read in this order, so when a dimension appears in more than one area, the
        // members of the later area replace those of the earlier one in common.
        DimDomain[] domains = {sm.getFilter().getFilterDomain(), sm.getFilter().getPageDomain(),
                sm.getFilter().getViewPointDomain()};
        for (DimDomain domain : domains) {
            if (domain == null) {
                continue;
            }
            // Identity comparison picks out the page domain, which is the only area the selectAll
            // rule applies to.
            boolean isPage = domain == sm.getFilter().getPageDomain();
            for (IDimension dimension : domain.getDimensions()) {
                if (!wanted.contains(dimension.getNumber())) {
                    continue;
                }
                Set<String> members = new LinkedHashSet<>(4);
                // Example: with selectAll and a page dimension offering members A and B, the set
                // stays empty, meaning all members; with A alone, or without selectAll, it holds
                // the members as listed.
                if (!(selectAll && isPage && dimension.getMembers().size() > 1)) {
                    dimension.getMembers().forEach(m -> members.add(m.getNumber()));
                }
                common.put(dimension.getNumber(), members);
            }
        }
        List<Map<String, Set<String>>> result = new ArrayList<>(16);
        Set<Map<String, Set<String>>> seen = new HashSet<>(16);
        // Only the first sheet is scanned; with no book or no sheets, the result falls back to
        // common alone.
        Sheet sheet = sm.getBook() == null || sm.getBook().getSheets().isEmpty() ? null : sm.getBook().getSheet(0);
        if (sheet != null) {
            for (List<Cell> row : sheet.getTable()) {
                for (Cell cell : row) {
                    // Null cells and cells outside the multi-dimensional data area are skipped.
                    if (cell == null || !cell.isMdDataDomain()) {
                        continue;
                    }
                    // This is a shallow copy: the sets from common are shared, but entries are
                    // only replaced with new sets and never mutated, so common stays unchanged
                    // across cells.
                    Map<String, Set<String>> combination = new HashMap<>(common);
                    for (IDimMember member : cell.getNotNullMemberUserObject()) {
                        String dimNumber = member.getDimension().getNumber();
                        if (wanted.contains(dimNumber)) {
                            Set<String> one = new LinkedHashSet<>(2);
                            one.add(member.getNumber());
                            combination.put(dimNumber, one);
                        }
                    }
                    // Deduplication relies on map equality over dimension numbers and member sets,
                    // so two cells with the same members give only one entry.
                    if (seen.add(combination)) {
                        result.add(combination);
                    }
                }
            }
        }
        // With no data cell, the area members alone form the single combination; if the areas
        // named none of the dimensions either, the list stays empty.
        if (result.isEmpty() && !common.isEmpty()) {
            result.add(common);
        }
        return result;
    }
}
