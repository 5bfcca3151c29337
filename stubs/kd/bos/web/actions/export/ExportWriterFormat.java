/*
 * Stand-in for the platform's export format of a form: the columns written, the settings of each
 * and the entries written below the head. Read from JSON, so its parts are plain public fields.
 * properties[field] holds "DisplayName" (column title), "DataKey" (the property, or list of
 * properties, written for a base-data value) and "InputType" (the "name # value" options of a
 * choice). flexColumn[field] lists extra columns written after the field (paths in the record),
 * flexColumnDisplay their titles and flexColumnDesc their hints.
 */
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportWriterFormat {

    /** The form, or for an entry format the entry, whose values are written. */
    public String name;

    public List<String> fields = new ArrayList<>();

    public Map<String, Map<String, Object>> properties = new LinkedHashMap<>();

    public Map<String, List<String>> flexColumn = new LinkedHashMap<>();

    public Map<String, List<String>> flexColumnDisplay = new LinkedHashMap<>();

    public Map<String, List<String>> flexColumnDesc = new LinkedHashMap<>();

    /** The entries of the form, each written one row a line below the head values. */
    public List<ExportWriterFormat> next = new ArrayList<>();
}
