/*
 * Binds each formula log kind to its stored code, the entity its lines go to, and its template's
 * entity. getEnumByNumber leads from a stored code to both entities.
 */
package kd.fi.bcm.common.enums.invest;

/**
 * The kinds of formula log: the code stored in a log's logtype field, the entity the log lines
 * go to, and the entity of the template they belong to.
 */
public enum InvFormulaLogTypeEnum {

    ReoprtFormulaLog("0", "bcm_datacollectlog", "bcm_templateentity"),
    /**
     * Both sheet kinds use the same template entity and, like the report kind, the same log
     * entity, so only the code tells them apart.
     */
    InvSheetFormulaLog("2", "bcm_datacollectlog", "bcm_papertemplate"),
    InvTemplateFormulaLog("3", "bcm_datacollectlog", "bcm_papertemplate");

    private final String logType;

    private final String logEntity;

    private final String templateEntity;

    InvFormulaLogTypeEnum(String logType, String logEntity, String templateEntity) {
        this.logType = logType;
        this.logEntity = logEntity;
        this.templateEntity = templateEntity;
    }

    public String getLogType() {
        return logType;
    }

    public String getLogEntity() {
        return logEntity;
    }

    public String getTemplateEntity() {
        return templateEntity;
    }

    /** The kind with this code, or null. */
    public static InvFormulaLogTypeEnum getEnumByNumber(String logType) {
        for (InvFormulaLogTypeEnum e : values()) {
            // A null code, or one not listed such as "1", yields null.
            if (e.logType.equals(logType)) {
                return e;
            }
        }
        return null;
    }
}
