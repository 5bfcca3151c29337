/*
 * Stand-in for the parameter-setting service of the platform's EPM base module (kd.epm.epbs).
 * A setting is one row of the table epbs_paramsetting in the in-process store:
 * fmodelid (0 for a setting that holds for every model), fnumber (the parameter number) and
 * fparams (the value as text, a JSON object for structured settings).
 */
package kd.epm.epbs.business.paramsetting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.db.impl.H2Store;

public class ParamSettingService {

    private static final String CREATE_SQL = "create table if not exists epbs_paramsetting ("
            + "fmodelid bigint not null, fnumber varchar(100) not null, fparams clob, primary key (fmodelid, fnumber))";

    /** H2's code for a missing table. */
    private static final int TABLE_NOT_FOUND = 42102;

    private static volatile boolean tableReady;

    /** The key under which a setting of a model is cached by the application cache. */
    public static String getNumberAndModelKey(String number, Long modelId) {
        return number + "_" + modelId;
    }

    /**
     * Hands the stored value (parsed JSON, null when nothing is stored) to the converter and
     * returns what it makes of it.
     */
    public static Object queryParamSetting(Long modelId, String number, Function<Object, Object> converter) {
        return converter.apply(parse(read(modelId, number)));
    }

    /** The stored text of a setting, or null. */
    static String read(Long modelId, String number) {
        return run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select fparams from epbs_paramsetting where fmodelid = ? and fnumber = ?")) {
                ps.setLong(1, modelId == null ? 0L : modelId);
                ps.setString(2, number);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        });
    }

    /** Stores the value as text: strings as they are, anything else as JSON. */
    static void write(Long modelId, String number, Object value) {
        String text = value == null ? null : value instanceof String ? (String) value : JSON.toJSONString(value);
        run(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "merge into epbs_paramsetting (fmodelid, fnumber, fparams) key (fmodelid, fnumber) values (?, ?, ?)")) {
                ps.setLong(1, modelId == null ? 0L : modelId);
                ps.setString(2, number);
                ps.setString(3, text);
                return ps.executeUpdate();
            }
        });
    }

    /** Blank text gives null; a JSON object gives a JSONObject, a plain value its JSON type. */
    static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return JSON.parse(text);
    }

    /**
     * Runs the work in the thread's transaction, if one is open. The table is made first, on a
     * connection of its own (a DDL statement would end the transaction).
     */
    private static <T> T run(H2Store.SqlWork<T> work) {
        if (!tableReady) {
            createTable();
        }
        try {
            return H2Store.execute(work);
        } catch (IllegalStateException e) {
            if (!(e.getCause() instanceof SQLException) || ((SQLException) e.getCause()).getErrorCode() != TABLE_NOT_FOUND) {
                throw e;
            }
            createTable();
            return H2Store.execute(work);
        }
    }

    private static void createTable() {
        try (Connection conn = H2Store.getConnection(); Statement st = conn.createStatement()) {
            st.execute(CREATE_SQL);
            tableReady = true;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
