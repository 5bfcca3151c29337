/*
 * Flattens a QFilter and its nested filters into a list of filter and operator pairs, and rebuilds
 * a filter from such pairs one at a time. transQFilterNest walks the tree depth first, and
 * getFilter is meant to be called for each pair in that order, passing back the filter it
 * returned.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class QFilterUtil {
    public static List<OP_QFilter> transQFilterNest(QFilter filter){
        // The root comes first with an empty operator, so getFilter takes it as the start value.
        List<OP_QFilter> opQFilters = new ArrayList(16);
        opQFilters.add(new OP_QFilter(filter, ""));
        transQFilterNest(filter, opQFilters);
        return opQFilters;
    }

    /**
     * Preorder: each nest is added, then its own nests, before the next sibling, so a child of the
     * first nest comes before the second nest.
     */
    public static void transQFilterNest(QFilter filter, List<OP_QFilter> opQFilters){
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for(QFilter.QFilterNest nest : nests){
            opQFilters.add(new OP_QFilter(nest.getFilter(), nest.getOp()));
            transQFilterNest(nest.getFilter(), opQFilters);
        }
    }

    /**
     * With a null qFilter, newFilter is returned as the start. Otherwise "AND" or "OR" joins
     * newFilter into qFilter and returns qFilter; an empty or other operator returns qFilter
     * without newFilter.
     */
    public static QFilter getFilter(OP_QFilter opQFilter, QFilter qFilter, QFilter newFilter){
        if(qFilter == null){
            qFilter = newFilter;
        }else if(qFilter != null && StringUtils.isNotEmpty(opQFilter.getOp())){
            if(opQFilter.getOp().equals("AND")){
                qFilter.and(newFilter);
            }else if(opQFilter.getOp().equals("OR")){
                qFilter.or(newFilter);
            }
        }
        return qFilter;
    }

    /**
     * Pairs a filter with the operator that linked it to its parent; the root's operator is "".
     */
    public static class OP_QFilter{
        public QFilter filter;
        public String op;

        public OP_QFilter(QFilter filter, String op){
            this.filter = filter;
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }
    }
}
