// Stand-in for the platform's cost audit: the time of each audited call is written to the debug log.
package kd.bos.audit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Audit {

    private static final Log LOG = LogFactory.getLog(Audit.class);

    private Audit() {
    }

    public static Auditable audit(String type, String action, Object detail) {
        long start = System.currentTimeMillis();
        return () -> {
            if (LOG.isDebugEnabled()) {
                LOG.debug(type + " " + action + " took " + (System.currentTimeMillis() - start) + "ms: " + detail);
            }
        };
    }
}
