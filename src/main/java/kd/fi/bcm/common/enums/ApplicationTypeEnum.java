/*
 * Each application pairs its stored code with its platform number, and the lookups go from a code
 * to its application.
 */
package kd.fi.bcm.common.enums;

/**
 * The applications that work on models: the code stored as a model's reporttype (and as the
 * application of a user's selection), and the application number on the platform.
 */
public enum ApplicationTypeEnum {

    CM("1", "cm"),
    RPT("2", "rpt"),
    EB("3", "eb"),
    BGMD("4", "bgmd"),
    PUB("5", "pub"),
    BGM("7", "bgm"),
    BGBD("8", "bgbd"),
    FIDM("9", "fidm"),
    FAR("10", "far"),
    DI("11", "di");

    public final String index;

    /**
     * The lowercase application number, e.g. cm for CM.
     */
    public final String appnum;

    ApplicationTypeEnum(String index, String appnum) {
        this.index = index;
        this.appnum = appnum;
    }

    public String getOIndex() {
        return index;
    }

    public String getAppnum() {
        return appnum;
    }

    /** The application with this code, or null. */
    public static ApplicationTypeEnum getEnumByIndex(String index) {
        for (ApplicationTypeEnum e : values()) {
            // The codes skip 6, so getEnumByIndex("6") gives null, as do null and any unknown
            // code.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The application stored with a user's selection (its code), or null. */
    public static ApplicationTypeEnum getApplication(String index) {
        // Works the same as getEnumByIndex, because a selection stores the same codes as a model.
        return getEnumByIndex(index);
    }
}
