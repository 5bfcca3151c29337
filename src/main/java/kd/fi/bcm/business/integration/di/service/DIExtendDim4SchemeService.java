/*
 * Builds the scheme's bcm_isbaseentlist rows. excute reads the column names of the scheme's table,
 * and save turns each number into a system row owned by the current user. Each row's display name
 * comes from the scheme's extended-model fields, through getFieldNumber2Name_DT_ID and
 * changeNumber. Subclasses reuse save and the field lookup with other lists of numbers. Every save
 * creates new rows; nothing here reads or removes rows the scheme already has.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;

/**
 * Source dimensions of a DI scheme that fills an extended model from a table of this system: one
 * base entity row per column of the scheme's table (extendstable), named after the extended field
 * whose number the column carries.
 */
public class DIExtendDim4SchemeService {

    /**
     * Set once in the constructor and read by subclasses for their own sources.
     */
    protected final DynamicObject scheme;

    public DIExtendDim4SchemeService(DynamicObject scheme) {
        this.scheme = scheme;
    }

    /**
     * The fields of the scheme's extended model by number: name, data type and field id, in field
     * order.
     */
    public Map<String, Tuple<String, String, Long>> getFieldNumber2Name_DT_ID() {
        // The LinkedHashMap keeps the order of the sequence sort; a scheme without an extended
        // model gives an empty map.
        Map<String, Tuple<String, String, Long>> result = new LinkedHashMap<>(16);
        DynamicObject extModel = scheme.getDynamicObject("extendsmodel");
        if (extModel == null) {
            return result;
        }
        QFilter filter = new QFilter("extmodelid", "=", extModel.getPkValue());
        for (DynamicObject field : QueryServiceHelper.query("bcm_extmodelfield",
                "extfield.id,extfield.number,extfield.name,extfield.datatype", new QFilter[] { filter }, "sequence")) {
            // A field number that occurs twice keeps the name, type and id of the last row.
            result.put(field.getString("extfield.number"), Tuple.create(field.getString("extfield.name"),
                    field.getString("extfield.datatype"), field.getLong("extfield.id")));
        }
        return result;
    }

    /**
     * The base entity number that stands for an extended field: its lower-cased number.
     */
    public String changeNumber(String fieldNumber) {
        return fieldNumber == null ? null : fieldNumber.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Creates the base entity rows from the columns of the scheme's table. False when the table
     * does not exist, so the caller falls back to its generic source handling.
     */
    public boolean excute() {
        String table = scheme.getString("extendstable");
        // The table name is compared, ignoring case, against the tables on the BCM route. A
        // missing, empty or unknown name returns false before any column is queried.
        if (table == null || table.isEmpty() || DB.getTables(BCMConstant.DBROUTE).stream().noneMatch(t -> t.equalsIgnoreCase(table))) {
            return false;
        }
        List<String> columns = new ArrayList<>();
        // Column names are lower-cased so that they match the lower-cased field numbers that save
        // uses as name keys.
        DB.getColumnNames(BCMConstant.DBROUTE, table.toLowerCase(Locale.ENGLISH)).forEach(c -> columns.add(c.toLowerCase(Locale.ENGLISH)));
        return save(columns);
    }

    /**
     * Saves one base entity row per number; the name is the extended field's name when the number
     * stands for one. False when there is nothing to save.
     */
    protected boolean save(List<String> numbers) {
        if (numbers.isEmpty()) {
            return false;
        }
        Map<String, String> names = new LinkedHashMap<>(16);
        // Name keys go through changeNumber, so a field numbered Amount names the number amount. A
        // number with no field, for example a column fid, gets its own number as its name.
        getFieldNumber2Name_DT_ID().forEach((number, info) -> names.put(changeNumber(number), info.p1));
        List<DynamicObject> rows = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
            row.set("number", number);
            row.set("name", new LocaleString(names.getOrDefault(number, number)));
            // Rows link to the scheme by its primary key and are marked as system rows.
            row.set("scheme", scheme.getPkValue());
            row.set("issys", Boolean.TRUE);
            row.set("creator", RequestContext.get().getUserId());
            row.set("createtime", TimeServiceHelper.now());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return true;
    }
}
