/*
 * Describes the child switches grouped under one configuration number and builds a new row that
 * stores them. of maps a number to its fixed list of child items. toDy turns that list into entry
 * rows, each shown and named from the language resources. ConfigModel uses both for items that
 * have children.
 */
package kd.fi.bcm.business.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

/**
 * A grouped configuration item (bcm_adjustbiztypeconfig) and its child items, one entry row per
 * business type value: CM003 groups the automatic eliminations, CM049 the translations.
 */
public class BatchConfigModel {

    private static final String ENTITY = "bcm_adjustbiztypeconfig";

    private final String number;
    private final List<ChildConfigEnum> children;

    public BatchConfigModel(String number, List<ChildConfigEnum> children) {
        this.number = number;
        this.children = children;
    }

    /**
     * The grouped item of the configuration number, or null when the number groups no child items.
     */
    public static BatchConfigModel of(String number) {
        // Only CM003 and CM049 have children. Any other number yields null, which ConfigModel
        // reads as an item with no child items.
        if ("CM003".equals(number)) {
            return new BatchConfigModel(number, Arrays.asList(ChildConfigEnum.INVAUTOCREATE,
                    ChildConfigEnum.INTEGRATIONAUTOCREATE, ChildConfigEnum.CHECKAUTOCREATE));
        }
        if ("CM049".equals(number)) {
            return new BatchConfigModel(number, Arrays.asList(ChildConfigEnum.BASECONVERT, ChildConfigEnum.DIFFCONVERT));
        }
        return null;
    }

    public String getNumber() {
        return number;
    }

    public List<ChildConfigEnum> getChildren() {
        // Callers get a read-only view of the list that was passed to the constructor.
        return Collections.unmodifiableList(children);
    }

    /**
     * A new (unsaved) row of the model with one shown entry per child item.
     */
    public DynamicObject[] toDy(Object modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // modelId may be any object whose text is a long, such as a Long or "123"; any other text
        // makes parseLong throw NumberFormatException.
        dy.set("model", Long.parseLong(modelId.toString()));
        dy.set("number", number);
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        for (ChildConfigEnum child : children) {
            DynamicObject entry = entries.addNew();
            entry.set("businesstypevalue", child.getBusinesstypevalue());
            entry.set("isshow", true);
            // The business type value is both the default text and the end of the resource key;
            // the one resolved text fills presetname and showname.
            Object name = LanguageUtil.getValue(child.getBusinesstypevalue(), "ChildConfigEnum_" + child.getBusinesstypevalue(),
                    "fi-bcm-business");
            entry.set("presetname", name);
            entry.set("showname", name);
        }
        // toDy always builds exactly one row, wrapped in an array in the same form as
        // ConfigModel.toDy.
        return new DynamicObject[]{dy};
    }
}
