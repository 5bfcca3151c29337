/*
 * Reads the members of one dimension and inspects single member records for their number, storage
 * type and copy source.
 */
package kd.fi.bcm.business.dimension.struct;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.DimensionConstant;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;

/**
 * @description 成员结构操作类
 */
public class StructHelper {

    /**
     * Excludes temp-saved members and adds cslscheme_id only for includeCslDims entities. The
     * result is query rows rather than loaded objects, which is why ShareNodeStructSyncHelper
     * reloads members before updating them.
     */
    public static List<DynamicObject> listAllMembers(String entityName, long modelId, long dimensionId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", dimensionId);
        filter.and("status", "!=", OrgStoreStatusEnum.TEMPSAVE.getValue());
        String field = "id,number,name,model,dimension,isleaf,storagetype,parent,copyfrom,level,longnumber,modifytime";
        if(DimensionConstant.includeCslDims.contains(entityName)){
            field = field + ",cslscheme_id";
        }
        return QueryServiceHelper.query(entityName,
                field,
                filter.toArray());
    }

    public static String getNumber(DynamicObject dynamicObject) {
        return dynamicObject.getString("number");
    }

    public static boolean isShareType(DynamicObject dynamicObject) {
        // A member counts as shared only when its storagetype string equals the SHARE index.
        return StorageTypeEnum.SHARE.index.equals(dynamicObject.getString("storagetype"));
    }

    /**
     * copyfrom may hold a raw id as a Long or String, or a referenced object, and "-1" is returned
     * when it is absent. For example, a copyfrom of 1001L gives "1001".
     */
    public static String getSourceId(DynamicObject dynamicObject) {
        if(Objects.isNull(dynamicObject.get("copyfrom"))) {
            return "-1";
        }
        return dynamicObject.get("copyfrom") instanceof Long || dynamicObject.get("copyfrom") instanceof String ?
                dynamicObject.getString("copyfrom") :
                dynamicObject.getDynamicObject("copyfrom").getString("id");
    }
}
