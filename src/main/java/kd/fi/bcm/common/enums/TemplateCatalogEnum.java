/*
 * Names the preset template catalogs, each with its catalog number and the template type of the
 * templates under it.
 */
package kd.fi.bcm.common.enums;

/**
 * The preset catalogs of templates: the root, investment eliminations and adjustments. Each has
 * its number, and the template type of the templates kept under it.
 */
public enum TemplateCatalogEnum {

    ROOT("root", ""),
    INVELIM("InvElim", "3"),
    PRTADJUST("PrtAdjust", "2");

    /**
     * The catalog number, for example "InvElim" for INVELIM.
     */
    private final String number;

    /**
     * "3" for INVELIM, "2" for PRTADJUST; ROOT carries no template type.
     */
    private final String templatetype;

    TemplateCatalogEnum(String number, String templatetype) {
        this.number = number;
        this.templatetype = templatetype;
    }

    public String getNumber() {
        return number;
    }

    public String getTemplatetype() {
        return templatetype;
    }
}
