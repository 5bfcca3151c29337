/*
 * Product whose dimension rows come from bcm_isbaseentlist and are filtered by the scheme in the
 * form model. A dimension id is resolved to its entity number with a one-row query. No preset data
 * is created. The multi-value check, the validation hooks and the combine sequence all return
 * false, empty maps or zero-length arrays.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DIEPMEXProduct implements IProduct {

    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        // A scheme must be selected in the model; a null scheme makes getLong throw.
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        // The condition 1=? with 1 always holds, so this filter leaves detail rows unrestricted.
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme){
    }

    @Override
    public String getDimEntityName(Long dimId) {
        // One-row lookup by id that returns the linked entity number, or null when the id is not
        // found.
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
