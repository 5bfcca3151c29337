package kd.fi.bcm.common.util;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Numbers given by the code rules of entities.
 */
public class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    public static ICodeRuleService getCodeRuleService() {
        return ServiceFactory.getService(ICodeRuleService.class);
    }

    /** The next count numbers of the entity's code rule for its number field (property). */
    public static String[] batchGetCodeRuleNumbers(String entityName, String property, int count) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        if (!object.containsProperty(property)) {
            throw new IllegalArgumentException(entityName + " has no field " + property);
        }
        return CodeRuleServiceHelper.getBatchNumber(entityName, object, null, count);
    }
}
