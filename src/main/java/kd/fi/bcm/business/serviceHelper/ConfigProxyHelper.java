/*
 * Creates one CmConfigAdapterService when the class loads and returns that same instance from
 * every call to get.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.business.config.CmConfigAdapterService;

/**
 * The configuration service the configuration helpers read through: that of consolidation models.
 */
public class ConfigProxyHelper {

    private static final CmConfigAdapterService SERVICE = new CmConfigAdapterService();

    private ConfigProxyHelper() {
    }

    public static CmConfigAdapterService get() {
        return SERVICE;
    }
}
