// Stand-in for the platform's code rule helper: see kd.bos.coderule.impl.CodeRuleServiceImpl.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.impl.CodeRuleServiceImpl;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final CodeRuleServiceImpl SERVICE = new CodeRuleServiceImpl();

    private CodeRuleServiceHelper() {
    }

    /**
     * The object and org are ignored here; the platform's code rule may use both to build the
     * number.
     */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return SERVICE.nextNumbers(entityNumber, 1).get(0);
    }

    public static List<String> getNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        return SERVICE.getNumbers(entityNumber, dataEntities);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        return SERVICE.nextNumbers(entityNumber, count).toArray(new String[0]);
    }
}
