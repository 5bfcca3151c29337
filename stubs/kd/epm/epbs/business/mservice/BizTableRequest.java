/*
 * Stand-in for the table query request of the platform's EPM base module (kd.epm.epbs): a
 * physical table read through a database route (the alias) and a data link.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Set;

public class BizTableRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private final String table;
    private final String alias;
    private final String link;

    public BizTableRequest(String table, String alias, String link) {
        this.table = table;
        this.alias = alias;
        this.link = link;
    }

    /** Selects the fields under their own names; with replace the earlier selection is dropped. */
    public void buildSelectField(Set<String> fields, boolean replace) {
        if (replace) {
            setSelects(new ArrayList<>(fields.size()));
        }
        for (String field : fields) {
            getSelects().add(new SelectField(field, field));
        }
    }

    public String getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    public String getLink() {
        return link;
    }
}
