/*
 * Holds settings shared by the audit log searches on Elasticsearch; the class cannot be
 * instantiated.
 */
package kd.fi.bcm.business.log;

import java.util.Collections;
import java.util.Map;

/**
 * Shared settings of the audit log searches on Elasticsearch.
 */
public class AuditLogESHelper {

    /** The request options of a search: no extra request headers. */
    public static final Map<String, String> DEFAULT_REQUEST_OPTIONS = Collections.emptyMap();

    private AuditLogESHelper() {
    }
}
