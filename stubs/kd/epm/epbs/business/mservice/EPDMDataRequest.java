/*
 * Stand-in for the data-model query request of the platform's EPM base module (kd.epm.epbs):
 * the asking application, the data model number, the slice size, the filters (joined by "and")
 * and the sort orders.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.List;

public class EPDMDataRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String app;
    private String model;
    private int size;
    private List<EPDMFilter> filters;
    private List<String> ords;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public List<EPDMFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<EPDMFilter> filters) {
        this.filters = filters;
    }

    public List<String> getOrds() {
        return ords;
    }

    public void setOrds(List<String> ords) {
        this.ords = ords;
    }
}
