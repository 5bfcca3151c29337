/*
 * A formula result from the service, read as an IRow. Its parts are split once in the constructor.
 * A map answer is taken as an error holder, and any other answer as the value. For a dynamic row,
 * the fit dimension and member are parsed from the key. The row's fields are exposed by name
 * through get and getKeySet.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * The result of one formula: its key (the mapped row's uuid, or uuid!fitDim!fitNumber for a
 * dynamic row) and its value. A map value holding "-1" is a formula error with that message.
 */
public class FormulaRow implements IRow {

    private static final String ERROR_KEY = "-1";

    private final String formulaKey;
    private final Object formulaValue;
    private final String error;
    private final String fitDim;
    private final String fitNumber;
    private DataTraceFrom dataTraceFrom;

    public FormulaRow(String formulaKey, Object value) {
        this.formulaKey = formulaKey;
        // A map answer never yields a value; its "-1" entry becomes the error message, and a map
        // without that entry leaves both error and value null.
        if (value instanceof Map) {
            Object err = ((Map<?, ?>) value).get(ERROR_KEY);
            this.error = err == null ? null : err.toString();
            this.formulaValue = null;
        } else {
            this.error = null;
            this.formulaValue = value;
        }
        // Only a key with at least three parts is dynamic; "u1!Account!1001" gives fitDim Account
        // and fitNumber 1001, while "u1" or "u1!Account" leave both null.
        String[] parts = formulaKey == null ? new String[0] : formulaKey.split("!");
        this.fitDim = parts.length > 2 ? parts[1] : null;
        this.fitNumber = parts.length > 2 ? parts[2] : null;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public Object getFormulaValue() {
        return formulaValue;
    }

    /**
     * True when the value is a number or a text that reads as one.
     */
    public boolean isNumber() {
        // Number instances pass at once; any other value is tested by parsing its trimmed text, so
        // " 7 " and "12.5" count as numbers while "abc" and null do not.
        if (formulaValue instanceof Number) {
            return true;
        }
        if (formulaValue == null) {
            return false;
        }
        try {
            new BigDecimal(formulaValue.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getFitDim() {
        return fitDim;
    }

    public String getFitNumber() {
        return fitNumber;
    }

    public String getError() {
        return error;
    }

    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String mappedKey) {
        // The field names formulaKey, formulaValue, error, fitDim and fitNumber are the only keys;
        // any other key gives null.
        return (T) asMap().get(mappedKey);
    }

    @Override
    public Set<String> getKeySet() {
        return asMap().keySet();
    }

    /**
     * A fresh map is built on every call, so changes to the returned key set do not change the
     * row.
     */
    private Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("formulaKey", formulaKey);
        map.put("formulaValue", formulaValue);
        map.put("error", error);
        map.put("fitDim", fitDim);
        map.put("fitNumber", fitNumber);
        return map;
    }

    @Override
    public String toString() {
        return formulaKey + "=" + (error == null ? formulaValue : error);
    }
}
