/*
 * Wraps one ConfigEnum item and builds the rows that store it for a model. The constructor looks
 * up the item's child group through BatchConfigModel.of. toDy returns the bcm_configsetting row
 * holding the default value and, for a grouped item, the bcm_adjustbiztypeconfig row as well, so
 * both can be saved together. The static helpers fetch the item's translated name and description
 * from the resources.
 */
package kd.fi.bcm.business.config;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * A configuration item as kept for a model in bcm_configsetting: its number, the form that edits
 * it, and its default (off). A grouped item also has its child items (BatchConfigModel).
 */
public class ConfigModel {

    private static final String ENTITY = "bcm_configsetting";
    private static final String PROJECT = "fi-bcm-business";

    private final ConfigEnum config;
    private final BatchConfigModel batchConfigModel;

    public ConfigModel(ConfigEnum config) {
        this.config = config;
        // The group is resolved once here; null means the item has no child items.
        this.batchConfigModel = BatchConfigModel.of(config.getNumber());
    }

    public String getNumber() {
        return config.getNumber();
    }

    /**
     * The default value of the item: a new item is off.
     */
    public boolean isConfig() {
        return false;
    }

    public boolean hasChildConfig() {
        return batchConfigModel != null;
    }

    public BatchConfigModel getBatchConfigModel() {
        return batchConfigModel;
    }

    /**
     * New (unsaved) rows of the item for the model: the item itself, then the grouped row when
     * the item has child items.
     */
    public DynamicObject[] toDy(Long modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("model", modelId);
        dy.set("number", getNumber());
        // The item number serves both as the text handed to the translation and as the end of the
        // resource key.
        dy.set("name", LanguageUtil.getName(getNumber(), getLanguageTranslate(getNumber(), getNumber())));
        dy.set("form", config.getForm());
        // The value is stored as text, "1" for on and "0" for off; with isConfig as shown, every
        // new row gets "0".
        dy.set("value", isConfig() ? "1" : "0");
        if (hasChildConfig()) {
            // Only the first row of BatchConfigModel.toDy is taken, and that method always builds
            // exactly one.
            return new DynamicObject[]{dy, batchConfigModel.toDy(modelId)[0]};
        }
        return new DynamicObject[]{dy};
    }

    /**
     * The item name in each language the resources hold.
     */
    public static Map<Lang, String> getLanguageTranslate(String name, String number) {
        // The key looked up is ConfigModel_name_ followed by the number, in the fi-bcm-business
        // resources, together with the given name.
        return LanguageUtil.getTranslate(name, "ConfigModel_name_" + number, PROJECT);
    }

    /**
     * The item description in each language the resources hold.
     */
    public static Map<Lang, String> getLanguageTranslateDesc(String description, String number) {
        return LanguageUtil.getTranslate(description, "ConfigModel_desc_" + number, PROJECT);
    }
}
