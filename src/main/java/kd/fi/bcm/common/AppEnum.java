/*
 * Maps each application of the product to its app number and looks its platform id up in the app
 * metadata cache on every call.
 */
package kd.fi.bcm.common;

import kd.bos.entity.AppMetadataCache;

/**
 * The applications of the product, by their app numbers.
 */
public enum AppEnum {
    RPT("rpt");

    private final String appNumber;

    AppEnum(String appNumber) {
        this.appNumber = appNumber;
    }

    /** The platform id of the application. */
    public String getId() {
        return AppMetadataCache.getAppInfo(appNumber).getId();
    }
}
