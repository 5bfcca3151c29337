/*
 * Reads the default investment relation type of a paper template from its "invrelationtype"
 * collection.
 */
package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Settings of a paper template.
 */
public class PaperTemplateService {

    private PaperTemplateService() {
    }

    /**
     * The number of the template's first investment relation type: the type of a paper relation
     * that does not name one. Null when the template names none.
     */
    public static String getDefaultRelationTypeNumber(long templateId) {
        DynamicObject[] templates = BusinessDataServiceHelper.load(PaperTemplateHelper.TEMPLATE, "id,invrelationtype",
                new QFilter("id", "=", templateId).toArray());
        // An id with no template gives null.
        if (templates.length == 0) {
            return null;
        }
        DynamicObjectCollection types = templates[0].getDynamicObjectCollection("invrelationtype");
        // The first row that yields a number wins, and rows that yield none are skipped.
        for (DynamicObject type : types) {
            Object basedata = type.get("fbasedataid");
            // A row whose "fbasedataid" holds a loaded object gives that object's number.
            if (basedata instanceof DynamicObject) {
                return ((DynamicObject) basedata).getString("number");
            }
            // Otherwise a "number" field on the row itself is used, if the row declares one.
            if (type.getDataEntityType().getProperties().containsKey("number")) {
                return type.getString("number");
            }
        }
        return null;
    }
}
