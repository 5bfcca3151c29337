/*
 * Looks up each named entity's metadata and logs one line listing its properties. The lines go out
 * at error level, through a logger made with its stopwatch off, so no times are appended.
 */
package kd.fi.bcm.common.log;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Writes information that helps to find faults to the log.
 */
public class DebugHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(false, DebugHelper.class);

    private DebugHelper() {
    }

    /** Logs the fields (name, type, column) of the entities. */
    public static void debugDataObjectType(String[] entityNames) {
        // A null array throws before the loop starts; an empty array logs nothing.
        for (String entityName : entityNames) {
            try {
                // An unknown name or any other runtime failure is logged with its exception, and
                // the loop goes on with the next name.
                MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
                StringBuilder sb = new StringBuilder(entityName).append(':');
                for (IDataEntityProperty p : type.getProperties()) {
                    // Each property is appended as name(Type,alias), separated by spaces after the
                    // entity name and a colon.
                    sb.append(' ').append(p.getName()).append('(').append(p.getPropertyType().getSimpleName())
                            .append(',').append(p.getAlias()).append(')');
                }
                LOG.error(sb.toString());
            } catch (RuntimeException e) {
                LOG.error("no entity type " + entityName, e);
            }
        }
    }
}
