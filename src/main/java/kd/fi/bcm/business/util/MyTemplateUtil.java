/*
 * Looks up per-organization copies of report templates in bcm_orgrpttemplate and checks whether a
 * template still has dependent rows in a given entity. Org ids are first mapped to their base
 * member through TreeStructureServiceHelper. Lookups are limited to rows whose isupdate equals the
 * NO_UPDATE code, and return the spread JSON, data and org id.
 */
package kd.fi.bcm.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.template.OrgRptTemplateUpdateEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class MyTemplateUtil {

    /**
     * 获取自己不是通过通用机构获取的我的模板
     */
    public static DynamicObject getOwnOrgTemplate(TemplateModel tmp, long orgId) {
        // The org id is replaced by its base member id so that every org resolves to the same
        // stored template row.
        orgId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
        QFBuilder qfBuilder = new QFBuilder("template", "=", tmp.getId())
                .and("org", "=", orgId).add("model", "=", tmp.getModelId())
                .and("isupdate","=",OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        // Returns the matching row, or null when no row matches the template, base org, model and
        // update-state filter.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_orgrpttemplate", "spreadjson,data,org.id", qfBuilder.toArray());
        if(dynamicObject !=null){
            return dynamicObject;
        }
        return null;
    }

    /**
     * 获取我的模板
     */
    public static DynamicObject getMyTemplate(long modelId, long orgId, long tmpId) {
        // Same filter as getOwnOrgTemplate, but built from plain ids instead of a TemplateModel.
        orgId = TreeStructureServiceHelper.getEntityBaseMemberId(orgId);
        QFBuilder qfBuilder = new QFBuilder("template", "=", tmpId)
                .and("org", "=", orgId).add("model", "=", modelId)
                .and("isupdate","=",OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        return QueryServiceHelper.queryOne("bcm_orgrpttemplate", "spreadjson, data, org.id", qfBuilder.toArray());
    }

    /**
     * 判断是否有关联机构报表模板或报表
     * @param tmp 模板实体
     * @param entity 需要判断的实体
     */
    public  static Boolean isExitOrgTemplateOrReport(TemplateModel tmp,String entity){
        QFBuilder qfBuilder = new QFBuilder("template.id", "=", tmp.getId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, "id", qfBuilder.toArray());
        // True when at least one row of the given entity references the template; a null result
        // counts as none.
        if (dynamicObjects !=null && dynamicObjects.size()>0){
            return true;
        }
        return false;
    }

    /**
     * 根据模板实体和查看的实体 查看是否存在未更新完成的机构模板
     */
    public static Boolean isExitNewOrgTemplate(TemplateModel tmp,String entity){
        // True only when some not-yet-updated row has an empty data field as judged by
        // StringUtils.isEmpty; no matching rows gives false.
        QFBuilder qfBuilder = new QFBuilder("template.id", "=", tmp.getId())
                .and("isupdate","=",OrgRptTemplateUpdateEnum.NO_UPDATE.getCode());
        DynamicObjectCollection orgTemplate = QueryServiceHelper.query(entity, "data", qfBuilder.toArray());
        boolean result = false;
        if (orgTemplate.size()!=0){
            result = orgTemplate.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("data")));
        }
        return result;
    }


}
