/*
 * Serves products whose dimension list lives in bcm_isbaseentlist. Dimension queries are limited
 * to the current scheme, detail queries are not limited, and a dimension id resolves to the member
 * entity number stored on its row. Subclasses supply presets through initPreData: preOutEntityData
 * seeds them, and checkDimNumbers and getMissDim report on them. A product without presets seeds
 * nothing and reports nothing.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A source product whose dimensions are the rows of the scheme's bcm_isbaseentlist. A product
 * with preset dimensions (initPreData: number, name, member entity) seeds them into a scheme that
 * has no rows yet, as system rows.
 */
abstract class BaseEntListProduct implements IProduct {

    protected static final String BASE_ENT_LIST = "bcm_isbaseentlist";

    @Override
    public String getDimEntity() {
        return BASE_ENT_LIST;
    }

    @Override
    public QFilter getDimQFilter(IDataModel dataModel, IFormView formView) {
        DynamicObject scheme = (DynamicObject) dataModel.getValue("scheme");
        // The form's scheme value must be set; its id limits the list to that scheme's rows.
        return new QFilter("scheme", "=", scheme.getLong("id"));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel dataModel, IFormView formView) {
        // The filter 1=? with the value 1 is true for every row, so the detail list is not
        // filtered.
        return QFilter.of("1=?", 1);
    }

    /**
     * The preset dimensions; none by default.
     */
    protected String[][] initPreData() {
        return new String[0][];
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {
        String[][] preData = initPreData();
        // Seeding happens only while the scheme has no row at all. Once any row exists, presets
        // are never added again, even if some of them are missing.
        if (preData.length == 0 || QueryServiceHelper.exists(BASE_ENT_LIST, new QFilter[] { new QFilter("scheme", "=", scheme.get("id")) })) {
            return;
        }
        DynamicObject[] rows = new DynamicObject[preData.length];
        for (int i = 0; i < preData.length; i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(BASE_ENT_LIST);
            row.set("number", preData[i][0]);
            row.set("name", new LocaleString(preData[i][1]));
            row.set("entitynumber", preData[i][2]);
            row.set("scheme", scheme);
            row.set("issys", true);
            row.set("creator", RequestContext.get().getUserId());
            row.set("createtime", new Date());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }

    @Override
    public String getDimEntityName(Long dimId) {
        // Returns null when no row has this id.
        DynamicObject row = QueryServiceHelper.queryOne(BASE_ENT_LIST, "id, entitynumber", new QFilter[] { new QFilter("id", "=", dimId) });
        return row == null ? null : row.getString("entitynumber");
    }

    @Override
    public boolean isMulti(String dimCode) {
        return false;
    }

    /**
     * The preset dimensions must stay mapped; a product without presets checks none.
     */
    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        Map<String, DynamicObject> result = new HashMap<>(8);
        String[][] preData = initPreData();
        if (preData.length == 0) {
            return result;
        }
        // Scheme rows are matched to presets by exact, case-sensitive number. A preset with no row
        // is absent from the result, and of two rows with the same number the later one stays.
        for (DynamicObject row : QueryServiceHelper.query(BASE_ENT_LIST, "id, number, name, entitynumber",
                new QFilter[] { new QFilter("scheme", "=", scheme.getPkValue()) })) {
            for (String[] pre : preData) {
                if (pre[0].equals(row.getString("number"))) {
                    result.put(pre[0], row);
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
        return new HashMap<>();
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        // Each entry becomes number, name and member entity number, in the map's iteration order.
        String[][] result = new String[targMissCheckDim.size()][];
        int i = 0;
        for (Map.Entry<String, DynamicObject> e : targMissCheckDim.entrySet()) {
            result[i++] = new String[] { e.getKey(), e.getValue().getString("name"), e.getValue().getString("entitynumber") };
        }
        return result;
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
