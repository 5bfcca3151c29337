/*
 * Stand-in for the applications known to the platform's EPM base module (kd.epm.epbs): the
 * consolidation application with its number and app id.
 */
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    CM("cm", "bcm");

    private final String appNum;
    private final String appId;

    AppTypeEnum(String appNum, String appId) {
        this.appNum = appNum;
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getAppId() {
        return appId;
    }
}
