/*
 * Joins the multilingual name of an operation with its operation key; genOpNameBridge copies the
 * text, resource key and system type of an existing bridge and adds the key.
 */
package kd.fi.bcm.common.oplog;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The name of a logged operation: a text with its resource key, and the operation key.
 */
public class OpNameMultiLangEnumBridge extends MultiLangEnumBridge {

    private static final long serialVersionUID = 1L;

    private final String opKey;

    public OpNameMultiLangEnumBridge(String description, String resourceID, String systemType, String opKey) {
        super(description, resourceID, systemType);
        this.opKey = opKey;
    }

    public String getOpKey() {
        return opKey;
    }

    /** The name of the operation with the key, from the name's text and resource key. */
    public static OpNameMultiLangEnumBridge genOpNameBridge(MultiLangEnumBridge name, String opKey) {
        // Only the three strings are taken from the given bridge, and the new name keeps no
        // reference to it; a null name throws NullPointerException.
        return new OpNameMultiLangEnumBridge(name.getDescription(), name.getResourceID(), name.getSystemType(), opKey);
    }
}
