/*
 * Stand-in for the platform's cache of form metadata. There are no designed forms here: each form
 * edits the entity of the same number, as the bill and list forms of this project do.
 */
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        if (formId == null || formId.isEmpty()) {
            throw new IllegalArgumentException("formId is empty");
        }
        return CONFIGS.computeIfAbsent(formId, id -> new FormConfig(id, id));
    }
}
