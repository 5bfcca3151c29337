/*
 * Static lookup helpers for the multi-report export form. Member queries filter on the model id
 * and select the shared field list. getTempDoc and getTempDoc4AEF turn templates into report entry
 * rows and differ only in the TemplateServiceHelper method that supplies them. getOrgDoc turns
 * entity members into org entry rows. getDimNum2Items converts front-end dimension keys into
 * entity form numbers and loads one member for each key.
 */
package kd.fi.bcm.business.export.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ExportUtils {
	
	/**
	 * Shared select list; getMemberDy4Period appends period fields to it.
	 */
	private static String selectFields = "id,number,name,dimension,dimension.id,dimension.number,longnumber,dimension.membermodel";


	/**
	 * 获取模型下的币种
	 * @param modelId
	 * @return
	 */
	@SdkDeprecated
	public static Map<String, DynamicObject> getModelCyDys(long modelId) {
		Map<String,DynamicObject> cyNumber2Dy = new HashMap<String,DynamicObject>(16);
		QFilter filter = new QFilter("model", QCP.equals, modelId);
		// The cache result is keyed by primary key; the loop re-keys it by member number, so a
		// repeated number keeps the last row.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectFields, new QFilter[] { filter });
		for (DynamicObject value : map.values()) {
			cyNumber2Dy.put(value.getString("number"), value);
		}
		return cyNumber2Dy;
	}
	
	@SdkDeprecated
	public static DynamicObject getMemberDy(long modelId,String atNum,String formNumber) {
		QFilter filter=new QFilter("model.id",QCP.equals,modelId);
		filter.and(new QFilter("number",QCP.equals,atNum));
		// The caller chooses the entity queried through formNumber; only one row is returned for
		// the model and number.
		return QueryServiceHelper.queryOne(formNumber, selectFields, new QFilter[] {filter});
	}
	
	/**
	 * 获取期间
	 * @param modelId
	 * @param atNum
	 * @param formNumber
	 * @return
	 */
	public static DynamicObject getMemberDy4Period(long modelId,String atNum,String formNumber) {
		QFilter filter=new QFilter("model.id",QCP.equals,modelId);
		filter.and(new QFilter("number",QCP.equals,atNum));
		// Adds the effective and expiry month and day fields to the shared list.
		return QueryServiceHelper.queryOne(formNumber, selectFields + ",effmonth,effday,expmonth,expday", new QFilter[] {filter});
	}

	
	
	@SdkDeprecated

	public static DynamicObjectCollection getTempDoc(List<String> tmps,long modelId) {
		// The row type is taken from a blank export form, so the rows match the reportentry entry
		// schema.
		DynamicObjectType dyType =BusinessDataServiceHelper.newDynamicObject("bcm_reportlistmultiexport").getDynamicObjectCollection("reportentry").getDynamicObjectType();
		DynamicObjectCollection tempDoc=new DynamicObjectCollection();
		// One row is built for each value in the returned map.
		for (DynamicObject temp : TemplateServiceHelper.getGroupId2LastTempMap(modelId,tmps).values()) {
			DynamicObject dy = new DynamicObject(dyType);
			// Stub template entity holding only id and number; it sits beside report_number_id as
			// the reference value.
			DynamicObject report_numberDy=BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
			report_numberDy.set("id", temp.getLong("id"));
			report_numberDy.set("number", temp.getString("number"));

			dy.set("report_number_id",temp.getLong("id"));
			dy.set("report_number", report_numberDy);
			tempDoc.add(dy);
		}
		return tempDoc;
	}

	public static DynamicObjectCollection getTempDoc4AEF(List<String> tmps,long modelId) {
		DynamicObjectType dyType =BusinessDataServiceHelper.newDynamicObject("bcm_reportlistmultiexport").getDynamicObjectCollection("reportentry").getDynamicObjectType();
		DynamicObjectCollection tempDoc=new DynamicObjectCollection();
		for (DynamicObject temp : TemplateServiceHelper.getGroupId2LastTempMap4AEF(modelId,tmps).values()) {
			DynamicObject dy = new DynamicObject(dyType);
			DynamicObject report_numberDy=BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
			report_numberDy.set("id", temp.getLong("id"));
			report_numberDy.set("number", temp.getString("number"));

			dy.set("report_number_id",temp.getLong("id"));
			dy.set("report_number", report_numberDy);
			tempDoc.add(dy);
		}
		return tempDoc;
	}
	@SdkDeprecated
	public static DynamicObjectCollection getOrgDoc(List<String> orgs,long modelId) {
		DynamicObjectCollection orgDoc=new DynamicObjectCollection();
		// The row type comes from the orgentry entry of a blank export form.
		DynamicObjectType dyType =BusinessDataServiceHelper.newDynamicObject("bcm_reportlistmultiexport").getDynamicObjectCollection("orgentry").getDynamicObjectType();
		// Numbers with no matching entity member produce no row.
		for (DynamicObject org : ExportUtils.getMemberDys(modelId,orgs)) {
			DynamicObject dy = new DynamicObject(dyType);
			dy.set("org_number_id",org.getLong("id"));
			DynamicObject org_NumberDy=BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
			org_NumberDy.set("id", org.getLong("id"));
			org_NumberDy.set("number", org.getString("number"));
			dy.set("org_number", org_NumberDy);
			// Every org row gets the RangeEnum.VALUE_10 member range.
			dy.set("membrange",RangeEnum.VALUE_10.getValue());
			orgDoc.add(dy);
		}
		return orgDoc;
	}

	protected static DynamicObjectCollection getMemberDys(long modelId,List<String> numbers){
		QFilter filter=new QFilter("model",QCP.equals,modelId);
		// An IN filter, so one query loads all requested numbers.
		filter.and(new QFilter("number",QCP.in,numbers));
		return QueryServiceHelper.query("bcm_entitymembertree", selectFields, new QFilter[] {filter});
	}

	/**
	 * 前端维度标识和后台维度编码的转换
	 * @param dim2Mems
	 * @return
	 */
	@SdkDeprecated
	public static Map<String, DynamicObject> getDimNum2Items(Map<String, String> dim2Mems,long modelId){
		Map<String,DynamicObject> dimNum2Items = new HashMap<String,DynamicObject>(16);
		for (Entry<String, String> entry : dim2Mems.entrySet()) {
			// The key picks the entity form through DimEntityNumEnum and the value is the member
			// number; the result keeps the original key.
			DynamicObject dy =getMemberDy(modelId, entry.getValue(), DimEntityNumEnum.getEntieyNumByNumber(entry.getKey()));
				dimNum2Items.put(entry.getKey(), dy);
		}
		return dimNum2Items;
	}

}
