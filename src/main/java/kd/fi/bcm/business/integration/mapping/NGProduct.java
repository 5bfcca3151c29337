/*
 * Describes the model as the target side of a mapping, whose dimensions are the bcm_dimension rows
 * of the scheme's model. Both check methods return the same ordered map from dimension number to
 * row, built by modelDims. getMissDim turns such a map into rows of number, name and member
 * entity. modelId accepts the scheme's model field either as a loaded object or as a bare id.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The consolidation model itself: its dimensions are the model's bcm_dimension rows, and every
 * one of them must be mapped by a scheme that writes into it.
 */
class NGProduct implements IProduct {

    private static final String DIMENSION = "bcm_dimension";

    @Override
    public String getDimEntity() {
        return DIMENSION;
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        return new QFilter("model", "=", modelId(scheme));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        // An always-true condition (1 = 1), so the dimension detail list is never narrowed.
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {
    }

    @Override
    public String getDimEntityName(Long dimId) {
        // Reads only id and membermodel; when no dimension has this id the result is null.
        DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "id, membermodel", new QFilter[] { new QFilter("id", "=", dimId) });
        return dim == null ? null : dim.getString("membermodel");
    }

    @Override
    public boolean isMulti(String dimCode) {
        return false;
    }

    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        return modelDims(scheme);
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
        return modelDims(scheme);
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        // One row per entry, in the map's iteration order, so a map from modelDims yields rows in
        // dseq order. An empty map gives an empty array.
        String[][] result = new String[targMissCheckDim.size()][];
        int i = 0;
        for (Map.Entry<String, DynamicObject> e : targMissCheckDim.entrySet()) {
            result[i++] = new String[] { e.getKey(), e.getValue().getString("name"), e.getValue().getString("membermodel") };
        }
        return result;
    }

    @Override
    public String byFrom() {
        return "NG";
    }

    @Override
    public String[][] getCombineSeq() {
        return new String[0][];
    }

    private static Map<String, DynamicObject> modelDims(DynamicObject scheme) {
        Object modelId = modelId(scheme);
        // A missing scheme or a scheme without a model gives an empty map instead of a query on a
        // null model.
        if (modelId == null) {
            return new HashMap<>();
        }
        Map<String, DynamicObject> dims = new LinkedHashMap<>(16);
        // Sorted by dseq into a LinkedHashMap so callers see the model's dimension order. A
        // repeated number keeps its first position but holds the later row.
        for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, "id, number, name, membermodel",
                new QFilter[] { new QFilter("model", "=", modelId) }, "dseq")) {
            dims.put(dim.getString("number"), dim);
        }
        return dims;
    }

    private static Object modelId(DynamicObject scheme) {
        Object model = scheme == null ? null : scheme.get("model");
        // A loaded model object yields its primary key; a value already stored as an id, such as a
        // Long, passes through unchanged.
        return model instanceof DynamicObject ? ((DynamicObject) model).getPkValue() : model;
    }
}
