/*
 * Stand-in for the platform's runtime form configuration: which entity a form edits.
 */
package kd.bos.form;

public class FormConfig {

    private final String formId;
    private final String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
