/*
 * Keeps, per template id, the set of account numbers the template holds, in insertion order, so
 * callers can walk the pairs to find the templates using an account. putPair replaces the set of
 * an id already present.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The account numbers each template of a model holds, cached to find templates by account.
 */
public class Template2AcctModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, Set<String>> template2Accts = new LinkedHashMap<>(16);

    public void putPair(long templateId, Set<String> acctNumbers) {
        template2Accts.put(templateId, acctNumbers);
    }

    /**
     * Drops the templates; ids may be given as numbers or text.
     */
    public void remove(Object[] templateIds) {
        for (Object id : templateIds) {
            // Each id goes through toString and Long.valueOf, so 12 and "12" both remove template
            // 12; text that is not a number throws NumberFormatException and stops the loop.
            template2Accts.remove(Long.valueOf(id.toString()));
        }
    }

    public Iterator<Map.Entry<Long, Set<String>>> iterator() {
        return template2Accts.entrySet().iterator();
    }
}
