/*
 * Describes a product whose dimensions are bcm_isbaseentlist rows belonging to a scheme. The
 * dimension list is filtered by the scheme selected in the form model, detail rows pass without a
 * filter, and a dimension id is turned into its entity number by a single query. Creating preset
 * rows, the check hooks, the missing-dimension hooks and the combine sequence all do nothing or
 * return empty results.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DIDSEXProduct implements IProduct {

    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        // The model must hold a scheme here, because calling getLong on a null value throws.
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        // The placeholder 1=? is bound to 1, so the condition is always true and no detail row is
        // excluded.
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme){
        
    }

    @Override
    public String getDimEntityName(Long dimId) {
        // Looks up a single row by id and reads only entitynumber; when no row matches, the method
        // returns null.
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
