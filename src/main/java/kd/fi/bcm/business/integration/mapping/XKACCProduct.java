/*
 * Product whose dimensions are bcm_isbaseentlist rows tied to a scheme. The first time
 * preOutEntityData is called for a scheme, it seeds six system rows from initPreData.
 * getDimEntityName later returns the entity number stored on those rows. Unlike simpler products,
 * hasExpr returns true. The validation, missing-dimension and sequence hooks return empty results.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class XKACCProduct implements IProduct {

	@Override
	public String getDimEntity() {
		return "bcm_isbaseentlist";
	}

	@Override
	public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
		DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
		return new QFilter("scheme", "=", scheme.getLong("id"));
	}

	@Override
	public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
		return QFilter.of("1=?", 1);
	}

	@Override
	public void preOutEntityData(DynamicObject scheme) {
		// Seeding runs only when the scheme has no rows at all. Once any row exists, nothing is
		// inserted, even if some of the six preset dimensions are absent.
		boolean exists = QueryServiceHelper.exists("bcm_isbaseentlist",
				new QFilter[] { new QFilter("scheme", "=", scheme.get("id")) });
		if (!exists) {
			String[][] preData = initPreData();
			// One object is built per preset row, and all of them are written in the single save
			// call after the loop.
			DynamicObject[] waitsave = new DynamicObject[preData.length];
			for (int i = 0; i < preData.length; i++) {
				String[] row = preData[i];
				DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
				// Columns are fixed: row[0] is the dimension number, row[1] the localized display
				// name, and row[2] the entity number later read back by getDimEntityName, for
				// example bd_accountview for AccountView.
				basedataList.set("number", row[0]);
				basedataList.set("name", new LocaleString(row[1]));
				basedataList.set("entitynumber", row[2]);
				basedataList.set("scheme", scheme);
				// Marks the rows as system-created and stamps the current user and the present
				// time.
				basedataList.set("issys", true);
				basedataList.set("creator", RequestContext.get().getUserId());
				basedataList.set("createtime", new Date());
				// 针对取数账簿，在其说明中进行提示
				if("AccountBook".equals(row[0])) {
					// Only the AccountBook row gets this explanation, which says a non-default
					// account book can be reached through an organization-to-book mapping.
					basedataList.set("explain", ResManager.loadKDString("当核算组织的取数账簿不为默认账簿时，可通过设置组织-账簿的映射来获取指定账簿的数据。","IProduct_23", "fi-bcm-business", new Object[0]));
				}
				waitsave[i] = basedataList;
			}
			SaveServiceHelper.save(waitsave);
		}
	}
	/**
	 * Builds rows of {number, name, entity}. The names are loaded through ResManager on each call,
	 * so they follow the language active at seeding time.
	 */
	private String[][] initPreData() {
		return new String[][] {{"Entity",ResManager.loadKDString("核算主体","IProduct_14","fi-bcm-business",new Object[0]),"bos_org"},
				{"AccountBook",ResManager.loadKDString("账簿","IProduct_22","fi-bcm-business",new Object[0]),"gl_accountbook"},
				{"AccountView",ResManager.loadKDString("会计科目","IProduct_2","fi-bcm-business",new Object[0]),"bd_accountview"},
				{"Period",ResManager.loadKDString("期间","IProduct_4","fi-bcm-business",new Object[0]),"bd_period"},
				{"Currency",ResManager.loadKDString("币种","IProduct_5","fi-bcm-business",new Object[0]),"bd_currency"},
				{"ChangeType",ResManager.loadKDString("取数类型","IProduct_6","fi-bcm-business",new Object[0]),"bcm_fetchtype"}
		};
	}

	@Override
	public String getDimEntityName(Long dimId) {
		// Resolves a dimension id to its entitynumber and returns null when no row has that id.
		DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber",
			new QFilter[] { new QFilter("id", "=", dimId) });
	if (queryOne != null) {
		return queryOne.getString("entitynumber");
	}
	return null;
	}

	@Override
	public boolean isMulti(String dimCode) {
		return false;
	}

	@Override
	public boolean hasExpr() {
		return true;
	}
	
	@Override
	public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
		return new HashMap<>();
	}

	@Override
	public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
		return new HashMap<>();
	}

	@Override
	public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
		return new String[0][];
	}

	@Override
	public String byFrom() {
		return null;
	}

	@Override
	public String[][] getCombineSeq() {
		return new String[0][];
	}

}
