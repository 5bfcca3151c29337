/*
 * Bundles the filter, page and view-point domains of a report. It also flattens them into one map
 * of default members keyed by dimension number. Each domain is created together with the view, and
 * no setter is shown for them.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.spread.domain.DimDomain;
import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * The filter of a report: its filter, page and view-point dimensions with their members.
 */
public class FilterView {

    private FilterDimDomain filterDomain = new FilterDimDomain();
    private PageDimDomain pageDomain = new PageDimDomain();
    private ViewPointDimDomain viewPointDomain = new ViewPointDimDomain();

    public FilterDimDomain getFilterDomain() {
        return filterDomain;
    }

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    /**
     * The first member of each dimension of the filter, page and view-point domains, by dimension
     * number; a later domain wins over an earlier one for the same dimension.
     */
    public Map<String, String> getCommonFilterDim2MembNums() {
        Map<String, String> result = new LinkedHashMap<>(16);
        // Order matters here. If the filter domain picks member A and the view-point domain member
        // B for the same dimension, B is kept, and the key keeps its first position in the map.
        for (DimDomain domain : new DimDomain[]{filterDomain, pageDomain, viewPointDomain}) {
            if (domain == null) {
                continue;
            }
            for (IDimension dimension : domain.getDimensions()) {
                // A dimension with no members adds nothing, so whatever an earlier domain put
                // under its number stays.
                if (!dimension.getMembers().isEmpty()) {
                    IDimMember member = dimension.getMembers().get(0);
                    result.put(dimension.getNumber(), member.getNumber());
                }
            }
        }
        return result;
    }
}
