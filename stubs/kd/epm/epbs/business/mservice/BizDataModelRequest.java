/*
 * Stand-in for the business data-model request of the platform's EPM base module
 * (kd.epm.epbs): the selected fields, the filters (joined by "and"), grouping, order and pager.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BizDataModelRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SelectField> selects = new ArrayList<>(10);
    private List<QFilter> filters = new ArrayList<>(4);
    private String group;
    private String orderBy;
    private final Pager pager = new Pager();

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public Pager getPager() {
        return pager;
    }

    /** One selected column and the name it is read under. */
    public static class SelectField implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private String alias;

        public SelectField() {
        }

        public SelectField(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }
    }
}
