/*
 * Gives the special catalogtype codes and builds QFilter conditions that select ordinary report
 * template catalogs.
 */
package kd.fi.bcm.common.enums;

import kd.bos.orm.query.QFilter;

/**
 * The kinds of special catalog in bcm_templatecatalog, with the code stored in its catalogtype
 * field. Report template catalogs carry none of these codes.
 */
public enum TemplateCatalogTypeEnum {

    ADJCATALOG("2"),
    INVCATALOG("3"),
    PAPERTEMPLATELOG("4");

    private final String type;

    TemplateCatalogTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The report template catalogs: those of none of the special kinds. */
    public static QFilter getTemplateCalcog() {
        // Excludes the three special codes "2", "3" and "4", so any other catalogtype passes as a
        // report template catalog.
        return new QFilter("catalogtype", "not in", new String[]{ADJCATALOG.type, INVCATALOG.type, PAPERTEMPLATELOG.type});
    }

    /** The report template catalogs and the system root catalog. */
    public static QFilter getTemplateCalcogFilter() {
        // ORs in rows whose parent id is 0, so the root catalog is kept whatever its catalogtype.
        return getTemplateCalcog().or(new QFilter("parent.id", "=", 0L));
    }
}
