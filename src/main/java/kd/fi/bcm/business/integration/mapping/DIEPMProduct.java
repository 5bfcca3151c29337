/*
 * Describes a product whose dimensions are the bcm_isbaseentlist rows of the scheme selected in
 * the form model. Its detail filter accepts every row. Its name lookup maps a dimension id to the
 * entitynumber stored on that row. All the validation, missing-dimension and sequence hooks return
 * empty results, and preOutEntityData writes nothing.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DIEPMProduct implements IProduct {

    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        // This needs a non-null scheme in the model, since getLong is called on it directly.
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        // Always-true condition: the parameter 1 satisfies 1=?, so nothing is filtered out.
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme){
    }

    @Override
    public String getDimEntityName(Long dimId) {
        // Fetches the entitynumber for the given id; when no such row exists, the method falls
        // through to return null.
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
