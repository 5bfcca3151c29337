/*
 * Gives each child item a business type value equal to its name in lower case, e.g. INVAUTOCREATE
 * keeps "invautocreate". The first three belong to CM003 and the last two to CM049.
 */
package kd.fi.bcm.common.enums.config;

/**
 * The child items of grouped configuration items, by the business type value their rows carry
 * (CM003: which automatic eliminations are treated as one; CM049: which translations apply).
 */
public enum ChildConfigEnum {

    INVAUTOCREATE("invautocreate"),
    INTEGRATIONAUTOCREATE("integrationautocreate"),
    CHECKAUTOCREATE("checkautocreate"),
    BASECONVERT("baseconvert"),
    DIFFCONVERT("diffconvert");

    private final String businesstypevalue;

    ChildConfigEnum(String businesstypevalue) {
        this.businesstypevalue = businesstypevalue;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }
}
