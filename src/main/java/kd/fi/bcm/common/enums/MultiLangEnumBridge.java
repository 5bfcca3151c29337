/*
 * Carries the default text, resource key and project of a display string, so enums can hold it as
 * a constant and resolve it through ResManager only at call time. loadKDString gives one language,
 * getLocaleString gives all languages the resource holds.
 */
package kd.fi.bcm.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Holds a text with its resource key and project, so that an enum constant can give its display
 * name in the user's language when it is asked for, not when the enum is loaded.
 */
public class MultiLangEnumBridge implements Serializable {

    /**
     * Fixed serial version for the Serializable contract.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default text that ResManager uses with resourceID and systemType to find the translated
     * string.
     */
    private String description;

    private String resourceID;

    private String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /** The text in the current language, loaded through the resource key. */
    public String loadKDString() {
        // Resolved each time it is called, so the result depends on the language current when it
        // is called, not when the enum was built.
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /** The text in every language the resource holds. */
    public LocaleString getLocaleString() {
        // Returns a LocaleString holding the text for every language the resource has, for fields
        // that store multilingual values.
        return ResManager.getLocaleString(description, resourceID, systemType);
    }
}
