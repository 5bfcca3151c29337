// Stand-in for the platform's code rule service: numbers for new business objects.
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId);

    List<String> getNumbers(String entityNumber, List<DynamicObject> dataEntities);
}
