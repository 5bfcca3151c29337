/*
 * Keeps what the rules of one run share: the outline, the run's fixed members, and the rounding of
 * values to a fixed scale. The scope items are fixed at construction. getRuntimeScope lays a
 * script's scope over them. create also hands the context to an Outline, so code that holds only
 * the outline, such as the engine's getJournal, can reach it.
 */
package kd.fi.bcm.computing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.bizrule.BizRuleCommonParam;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.Outline;

/**
 * The context of a rule run on a cube (the connection's): the fixed members of the run (its scope items, by dimension
 * number with member id and number) and the rounding of values the rules write.
 */
public class ComputingContext {

    /** Values are kept to 15 decimals, as the cube stores them. */
    private static final int SCALE = 15;

    private final IOutline outline;
    private final Map<String, Pair<Long, String>> scopeItems;

    public ComputingContext(OlapConnection olapConnection, IOutline outline, BizRuleCommonParam commonParam) {
        this.outline = outline;
        // The pairs are copied into a LinkedHashMap, so they keep their order and later changes to
        // the parameter's pairs are not seen. The map is read-only because getScopeItems hands it
        // out.
        this.scopeItems = Collections.unmodifiableMap(new LinkedHashMap<>(commonParam.getPairs()));
    }

    /**
     * A context bound to the outline: an {@link Outline} gets it as its computing context.
     */
    public static ComputingContext create(OlapConnection olapConnection, IOutline outline, BizRuleCommonParam commonParam) {
        ComputingContext ctx = new ComputingContext(olapConnection, outline, commonParam);
        if (outline instanceof Outline) {
            ((Outline) outline).setComputingContext(ctx);
        }
        return ctx;
    }

    public IOutline getOutline() {
        return outline;
    }

    public Map<String, Pair<Long, String>> getScopeItems() {
        return scopeItems;
    }

    /**
     * The scope the run covers: one filter with the fixed member of each scope item, replaced by
     * the filters of the given scope on the same dimensions and added to by its other filters.
     * A null scope gives the scope items alone.
     */
    public ScopeInfo getRuntimeScope(ScopeInfo scope) {
        Map<String, DimensionFilterItem> filters = new LinkedHashMap<>(16);
        // Only the member number (p2) goes into the filter, and the id is not used. Example: items
        // Entity→(101,"E1") and Period→(5,"P1"), with a scope filtering Period on P2,P3 and
        // Account on A1, give Entity [E1], Period [P2,P3], Account [A1] in that order, since a
        // replaced key keeps its first position.
        scopeItems.forEach((dim, member) -> filters.put(dim, new DimensionFilterItem(dim, Collections.singletonList(member.p2))));
        if (scope != null) {
            for (DimensionFilterItem f : scope.getFilters()) {
                filters.put(f.getName(), f);
            }
        }
        List<DimensionFilterItem> list = new ArrayList<>(filters.values());
        return new ScopeInfo(list);
    }

    /** The value rounded half up to the scale of the cube; null stays null. */
    public Object executeRound(BigDecimal value) {
        // Example: 1.0000000000000005 becomes 1.000000000000001, and 2.5 is widened to
        // 2.500000000000000.
        return value == null ? null : value.setScale(SCALE, RoundingMode.HALF_UP);
    }
}
