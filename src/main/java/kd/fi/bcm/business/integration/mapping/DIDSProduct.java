/*
 * Product whose dimensions are bcm_isbaseentlist rows scoped to the scheme in the form model. A
 * dimension id resolves to its entity number through one query. The detail filter matches
 * everything. No preset rows are seeded. All the check, missing-dimension and combine-sequence
 * hooks return empty maps or zero-length arrays, so this product adds nothing to validation.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DIDSProduct implements IProduct {

    @Override
    public String getDimEntity() {

        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {

        // Reads the scheme base-data value from the model; if none is selected, getLong is called
        // on null and throws.
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {

        // Binds 1 to 1=?, a condition that is always true, so detail rows are not restricted.
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme){

    }

    @Override
    public String getDimEntityName(Long dimId) {

        // Queries by id for entitynumber, which is the entity the dimension points at.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber",
                new QFilter[] { new QFilter("id", "=", dimId) });
        if (queryOne != null) {
            return queryOne.getString("entitynumber");
        }
        // An id with no matching row gives null rather than an exception.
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
