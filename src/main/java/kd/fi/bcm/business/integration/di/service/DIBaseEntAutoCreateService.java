/*
 * Builds the base-entry rows (bcm_isbaseentlist) for one integration scheme, once per scheme.
 * excute first checks whether the scheme already has rows; if it does, it only makes sure a
 * $metric$ row exists. Otherwise it loads the scheme and offers it to an extension-template
 * service, which may finish the job. If no service does, it builds rows by datasrctype from one of
 * several sources: ISC schema properties, columns of a current-system table, model dimensions, a
 * fixed EAS list, EPM model fields or the injected column list. It then saves all the rows in one
 * call. Every row is built through createDy, which stamps the scheme id, issys, the creator and
 * the creation time.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datasource.DatasouceColumnExt;
import kd.fi.bcm.common.enums.integration.di.DIDataSrcTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;

public class DIBaseEntAutoCreateService {
    /**
     * Read only for the DsModelAdptor source type. It must be filled through the setter before
     * excute; otherwise the empty default list gives no rows for that type.
     */
    public List<DatasouceColumnExt> dataSouceColumnExtList = new ArrayList<>(16);
    private long schemeId;

    public void setDataSouceColumnExtList(List<DatasouceColumnExt> dataSouceColumnExtList) {
        this.dataSouceColumnExtList = dataSouceColumnExtList;
    }

    public DIBaseEntAutoCreateService(long schemeId) {
        this.schemeId = schemeId;
    }

    public void excute(){

        QFilter qFilter = new QFilter("scheme","=",schemeId);
        // Any existing row means the list was generated earlier, so nothing is rebuilt. Older
        // lists may lack the metric row, so addMer checks for it.
        if (QueryServiceHelper.exists("bcm_isbaseentlist",qFilter.toArray())){
            //已有基础档案时可能缺少度量字段,做一个兼容处理
            addMer(schemeId);
            return;
        }
        // 取出方案
        DynamicObject query = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        if (query != null){
            String dataSrcType = query.getString("datasrctype");
            String extendstable = query.getString("extendstable");
            // Handed to the extension service only when extendsmodel is set, the source is
            // CurSysTable and extendstable is non-empty. A true result means that service built
            // the list; false falls through to the generic generation below.
            if (query.getDynamicObject("extendsmodel") != null && DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType) && StringUtils.isNotEmpty(extendstable)) {
                // 扩展模板 自动处理
                DIExtendDim4SchemeService diExtendDim4SchemeService = new DIExtendDim4SchemeService(query);
                if ( diExtendDim4SchemeService.excute() ) {
                    return;
                }
            }
            // Same handoff for ModelAdptor sources. The same generic fallback follows when the
            // service returns false.
            if (query.getDynamicObject("extendsmodel") != null && DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
                // ERP扩展模板
                DIExtendDim4ModelIntegrateService diExtendDim4ModelIntegrateService = new DIExtendDim4ModelIntegrateService(query);
                if ( diExtendDim4ModelIntegrateService.excute() ) {
                    return;
                }
            }
            List<DynamicObject> list = new ArrayList<>(10);
            // For an ISC service object, each schema property becomes a row whose number and name
            // are the lowercased prop_name and prop_label.
            if (query.get("sourceobj") != null && DIDataSrcTypeEnum.InServiceObj.getValue().equals(dataSrcType)){
                long srcObj = query.getLong("sourceobj.id");
                DynamicObject src = BusinessDataServiceHelper.loadSingle(srcObj, "isc_metadata_schema", "group,prop_entryentity.prop_name,prop_entryentity.prop_label");
                DynamicObjectCollection prop_entryentity = src.getDynamicObjectCollection("prop_entryentity");
                prop_entryentity.forEach(p ->{
                    list.add(createDy(p.getString("prop_name").toLowerCase(Locale.ENGLISH), p.getString("prop_label").toLowerCase(Locale.ENGLISH)));

                });
            }else if (DIDataSrcTypeEnum.CurSysTable.getValue().equals(dataSrcType)){
                // 获取当前源表作为基础档案列表
                if (StringUtils.isNotEmpty(extendstable) && DB.getTables(BCMConstant.DBROUTE).stream().anyMatch(e->e.equalsIgnoreCase(extendstable) || e.equalsIgnoreCase(extendstable +"$0"))) {
                    // Reached only when the route has the table under its plain name or with a
                    // "$0" suffix, compared case-insensitively. Each column name, lowercased,
                    // serves as both number and name; a missing table adds no rows.
                    List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, extendstable.toLowerCase(Locale.ENGLISH));
                    columnNames.forEach(e-> {
                        list.add(createDy(e.toLowerCase(Locale.ENGLISH), e.toLowerCase(Locale.ENGLISH)));
                    });

                }

            } else if (DIDataSrcTypeEnum.ModelAdptor.getValue().equals(dataSrcType)) {
                getModelAdptorBaseList(list,query.getDynamicObject("modelconfig"));
            } else if (DIDataSrcTypeEnum.EASReportPush.getValue().equals(dataSrcType)) {
                getEASReportPushBaseList(list,schemeId);
            } else if (DIDataSrcTypeEnum.EpmModelAdptor.getValue().equals(dataSrcType)) {
                getEpmModelAdptorBaseList(list,query.getLong("epmmodel"));
            } else if (DIDataSrcTypeEnum.DsModelAdptor.getValue().equals(dataSrcType)) {
                getDsAdptorBaseList(list);
            }
            //度量值字段
            if ("1".equals(query.getString("targtype"))){
                list.add(createDy("$metric$",ResManager.loadKDString("度量值", "DIIntegrationService_22", "fi-bcm-business",new Object[0])));
            }
            // Nothing is saved when the list is empty, for example an unmatched datasrctype with
            // targtype other than "1".
            if (!list.isEmpty()){
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * 数据迁移的基础档案
     * @param list
     */
    private void getDsAdptorBaseList(List<DynamicObject> list) {
        List<DatasouceColumnExt> columns = dataSouceColumnExtList;
        for(DatasouceColumnExt column : columns) {
            // The number and org number are lowercased while the display name keeps its case. The
            // four-argument createDy also stores dsorgnumber and dsorgtype.
            String field = column.getNumber().toLowerCase(Locale.ENGLISH);
            String fieldOrg = column.getDsOrgNumber().toLowerCase(Locale.ENGLISH);
            String dsorgtype = column.getDsOrgType();
            String fieldName = column.getName();
            list.add(createDy(field, fieldName, fieldOrg, dsorgtype));
        }
    }
    /**
     * EPM模型集成的基础档案
     * @param list
     */
    private void getEpmModelAdptorBaseList(List<DynamicObject> list,long id) {
        List<Map<String,Object>> epmData = DIIntegrationUtil.getFieldsByModel(id);
        for(Map<String,Object> vo : epmData) {
            String field = vo.get("field").toString().toLowerCase(Locale.ENGLISH);
            // The row name falls back to the lowercased field when the model gives no content, so
            // every row has a name.
            String fieldName = vo.get("content")==null?field:vo.get("content").toString();
            list.add(createDy(field, fieldName));
        }
    }

    /**
     * Reloads the scheme and acts only when targtype is "1". It adds a $metric$ row only if none
     * of the scheme's existing rows already has that number, so existing rows are never touched.
     */
    private void addMer(long schemeId) {
        DynamicObject query = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        if ("1".equals(query.getString("targtype"))){
            boolean isNeedAdd = true;
            List<DynamicObject> baseEntList = DIIntegrationUtil.getBaseEntListBySchemeId(schemeId, true);
            for (DynamicObject obj:baseEntList){
                if ("$metric$".equals(obj.getString("number"))){//已有度量字段
                    isNeedAdd = false;
                    break;
                }
            }
            if (isNeedAdd){
                DynamicObject dy = createDy("$metric$",ResManager.loadKDString("度量值", "DIIntegrationService_22", "fi-bcm-business",new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{dy});
            }
        }
    }

    private void getModelAdptorBaseList(List<DynamicObject> list,DynamicObject dynamicObject){
        String number = dynamicObject.getString("modelnum");
        // The model is found by the display number held in modelconfig. Each dimension's key,
        // lowercased, becomes the number and its mapped value becomes the name.
        Long modelId = MemberReader.findModelIdByShowNum(number);
        Map<String, String> dimMap = MemberReader.getDimNumberMapNameById(modelId);
        for (Map.Entry<String, String> map : dimMap.entrySet()) {
            list.add(createDy(map.getKey().toLowerCase(), map.getValue()));
        }
    }

    /**
     * Adds one row per entry of initPreData, ten in all. Unlike createDy, these rows carry
     * entitynumber from the third column and take createtime from new Date().
     */
    private void getEASReportPushBaseList(List<DynamicObject> list,long schemeId) {
        String[][] preData = initPreData();
        boolean isTrue=true;
        for (int i = 0; i < preData.length; i++) {
            String[] row = preData[i];
            DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            basedataList.set("number",row[0]);
            basedataList.set("name",new LocaleString(row[1]));
            basedataList.set("entitynumber",row[2]);
            basedataList.set("scheme", schemeId);
            basedataList.set("issys", isTrue);
            basedataList.set("creator", RequestContext.get().getUserId());
            basedataList.set("createtime", new Date());
            list.add(basedataList);
        }

    }

    private String[][] initPreData() {
        // Each row holds, in order: the number, the localized name and the entitynumber that
        // getEASReportPushBaseList stores.
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织","IProduct_1","fi-bcm-business",new Object[0]),"ds_orgunit"},
                {"ReportItem",ResManager.loadKDString("报表项目","IProduct_9","fi-bcm-business",new Object[0]),"ds_rptitem"},
                {"Reportperiod",ResManager.loadKDString("报表周期","IProduct_10","fi-bcm-business",new Object[0]),"ds_reportperiod"},
                {"Year",ResManager.loadKDString("年度","IProduct_3","fi-bcm-business",new Object[0]),"ds_fiscalyear"},
                {"Period",ResManager.loadKDString("期间","IProduct_4","fi-bcm-business",new Object[0]),"ds_fiscalperiod"},
                {"ReportType",ResManager.loadKDString("报表类型","IProduct_11","fi-bcm-business",new Object[0]),"ds_reporttype"},
                {"Currency",ResManager.loadKDString("币种","IProduct_5","fi-bcm-business",new Object[0]),"ds_currency"},
                {"DataElement",ResManager.loadKDString("取数类型","IProduct_6","fi-bcm-business",new Object[0]),"ds_dataelement"},
                {"Customer",ResManager.loadKDString("客户","IProduct_12","fi-bcm-business",new Object[0]),"ds_customer"},
                {"Supplier",ResManager.loadKDString("供应商","IProduct_13","fi-bcm-business",new Object[0]),"ds_supplier"}
        };
    }

    private DynamicObject createDy(String number, String name) {
        // Sets entitynumber explicitly to null and issys to true. The scheme id comes from the
        // constructor, so every row belongs to this service's scheme.
        DynamicObject newDy = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));
        newDy.set("number", number);
        newDy.set("name", name);
        newDy.set("scheme", schemeId);
        newDy.set("issys", Boolean.TRUE);
        newDy.set("entitynumber", null);
        newDy.set("creator", RequestContext.get().getUserId());
        newDy.set("createtime", TimeServiceHelper.now());
        return newDy;
    }

    private DynamicObject createDy(String number, String name, String orgnumber, String dsorgtype) {
        // Builds on the two-argument form, then adds the data-source org number and org type used
        // for data-migration rows.
        DynamicObject dy = createDy(number, name);
        dy.set("dsorgnumber", orgnumber);
        dy.set("dsorgtype", dsorgtype);
        return dy;
    }

}
