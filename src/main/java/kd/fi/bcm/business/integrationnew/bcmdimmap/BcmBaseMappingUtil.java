/*
 * Builds entry records in bcm_isbaseentlist for one data scheme, one per field of the scheme's
 * middle library entity. The scheme is loaded by id, the number of its middlelib entity is used to
 * read that entity's field metadata, and each field becomes a record carrying the field key, its
 * display name, the scheme, the middle library object and the entity number. All records are saved
 * in one call, and the save result is returned as a successful ApiResult.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据id查询数据方案的中间库，获取该实体所有字段，封装到bcm_isbaseentlist数据包
 *
 */
public class BcmBaseMappingUtil {
    private static Log log = LogFactory.getLog(BcmBaseMappingUtil.class);
    public static final String BCM_ISSCHEME = "bcm_isscheme";
    //基础实体分录
    public static final String BCM_ISBASEENTLIST = "bcm_isbaseentlist";
    public static final String BD_ASSTACTTYPE = "bd_asstacttype";
    /**
     * 根据id查询数据方案的中间库，获取该实体所有字段，封装到bcm_isbaseentlist数据包
     *
     * @param schemeID
     */
    public static ApiResult doBcmBaseMap(String schemeID) {
        log.info("BcmBaseMappingUtil方法入参："+schemeID);
        // A null or empty id returns a failed result with code "-1" and saves nothing; any other
        // text must parse as a long, or Long.valueOf throws NumberFormatException.
        if (StringUtils.isEmpty(schemeID)) {
            return ApiResult.fail(ResManager.loadKDString("schemeID不能为空。","BcmBaseMappingUtil_0",
                    "fi-bcm-business", new Object[0]),"-1");
        }
        //根据id查询数据方案单据
        QFilter schemeFilter=new QFilter("id", "=", Long.valueOf(schemeID));
        // Only id and middlelib are loaded, because the rest of the method reads just these two
        // properties.
        DynamicObject schemeData = BusinessDataServiceHelper.loadSingle(BCM_ISSCHEME, "id,middlelib", schemeFilter.toArray());
        //根据中间库字段，获取实体字段
        DynamicObject metadata = schemeData.getDynamicObject("middlelib");
        // The number of the middle library object is used as the entity key for the metadata
        // lookup and is stored as entitynumber on each record.
        String middle=metadata.getString("number");
        List<DynamicObject> dyList=new ArrayList<>();
        // The map key becomes the record number and the field's display name its name, so an
        // entity with five fields yields five records.
        EntityMetadataCache.getDataEntityType(middle).getAllFields().forEach((k,v)->{
            DynamicObject bcmBaseMapParams = BusinessDataServiceHelper.newDynamicObject(BCM_ISBASEENTLIST);
            bcmBaseMapParams.set("number",k);
            String name = v.getDisplayName().toString();
            bcmBaseMapParams.set("name",name);
            //数据方案
            bcmBaseMapParams.set("scheme",schemeData);
            //底表数据来源
            bcmBaseMapParams.set("entityform",metadata);
            //实体模型
            bcmBaseMapParams.set("entitynumber",middle);
            dyList.add(bcmBaseMapParams);
        });
        log.info("对应参数schemeID:{};middle:{};dyList:{}",schemeID,middle,dyList);
        // The records are saved together, and the returned array is passed straight into the
        // success result.
        Object[] saveDataList = SaveServiceHelper.save(dyList.toArray(new DynamicObject[0]));
        return ApiResult.success(saveDataList);
    }
}
