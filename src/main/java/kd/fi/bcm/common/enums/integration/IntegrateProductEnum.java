/*
 * Holds each source product's number and finds a product by number through getEnumByNumber.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The source products of an integration scheme, by the number stored as the scheme's issrc.
 */
public enum IntegrateProductEnum {

    DIProduct("DI"),
    DIISCEXProduct("DI_ISC_EX"),
    DIMIDProduct("DI_MID"),
    DIMIDEXProduct("DI_MID_EX"),
    DICMProduct("DI_CM"),
    DICMEXTProduct("DI_CMEXT"),
    DIEPMMODELProduct("DI_EPMMODEL"),
    DIEPMMODELEXProduct("DI_EPMMODEL_EX"),
    DIDSMODELProduct("DI_DSMODEL"),
    DIDSMODELEXProduct("DI_DSMODEL_EX"),
    EASACCProduct("EASACC"),
    EASREPProduct("EASREP"),
    NGACCProduct("NGACC"),
    NGACC_CProduct("NGACC-C"),
    MIDLIBProduct("MIDLIB"),
    XExtendProduct("XEXTEND"),
    XKA("XKA"),
    /**
     * Constant names need not match numbers: XKACCProduct holds "KGACC", and XKA has no Product
     * suffix.
     */
    XKACCProduct("KGACC");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The product with this number, or null. */
    public static IntegrateProductEnum getEnumByNumber(String number) {
        for (IntegrateProductEnum e : values()) {
            // Matching is exact and case-sensitive, so "di" or "DI " gives null, as does null
            // itself. NGACC and NGACC-C stay distinct.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
