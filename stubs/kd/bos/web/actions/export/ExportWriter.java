/*
 * Stand-in for the platform's export writer: writes a form's records to a workbook (POI) in the
 * layout of its export format. Four head rows: the form or entry of each column, the column keys,
 * the titles and the input hints; then the records, a record's entry rows one a line.
 */
package kd.bos.web.actions.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;

public final class ExportWriter {

    /** The rows above the data: form or entry, key, title, hint. */
    public static final int HEAD_ROWS = 4;

    private static final String OPTION_SEPARATOR = " # ";
    private static final Pattern LOCALE_KEY = Pattern.compile("[a-z]{2}_[A-Z]{2}");

    private ExportWriter() {
    }

    /** A written column: the value at the path of a head record or of an entry row. */
    private static final class Column {
        final String entry;
        final String group;
        final String path;
        final String title;
        final String hint;
        final Map<String, Object> props;

        Column(String entry, String group, String path, String title, String hint, Map<String, Object> props) {
            this.entry = entry;
            this.group = group;
            this.path = path;
            this.title = title;
            this.hint = hint;
            this.props = props == null ? Collections.emptyMap() : props;
        }
    }

    public static void writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, ExportWriterFormat format) {
        List<Column> columns = columns(format);
        Row[] rows = new Row[HEAD_ROWS];
        for (int r = 0; r < HEAD_ROWS; r++) {
            rows[r] = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
        }
        for (int c = 0; c < columns.size(); c++) {
            Column col = columns.get(c);
            setText(rows[0].createCell(c), col.group, styles.getHeadStyle());
            setText(rows[1].createCell(c), col.path, styles.getHeadStyle());
            setText(rows[2].createCell(c), col.title, styles.getHeadStyle());
            setText(rows[3].createCell(c), col.hint, styles.getHintStyle());
        }
    }

    /**
     * Writes one record from rowIndex on: its head values on the first line (on every line with
     * repeatHead), each entry's rows one a line. Returns the lines used, at least one. With asText
     * numbers are written as text.
     */
    public static int writeData(Workbook wb, Sheet sheet, ExportSheetStyle styles, JSONObject bill, int rowIndex,
            ExportWriterFormat format, boolean repeatHead, String fileName, boolean asText) {
        int lines = 1;
        for (ExportWriterFormat entry : format.next) {
            List<?> rows = bill.getJSONArray(entry.name);
            if (rows != null) {
                lines = Math.max(lines, rows.size());
            }
        }
        if (rowIndex + lines > SpreadsheetVersion.EXCEL2007.getMaxRows()) {
            throw new IllegalStateException(String.format("%s: more rows than a sheet holds (%d)", fileName,
                    SpreadsheetVersion.EXCEL2007.getMaxRows()));
        }
        List<Column> columns = columns(format);
        for (int line = 0; line < lines; line++) {
            Row row = sheet.getRow(rowIndex + line) == null ? sheet.createRow(rowIndex + line) : sheet.getRow(rowIndex + line);
            for (int c = 0; c < columns.size(); c++) {
                Column col = columns.get(c);
                Object source;
                if (col.entry == null) {
                    source = line == 0 || repeatHead ? bill : null;
                } else {
                    List<?> rows = bill.getJSONArray(col.entry);
                    source = rows != null && line < rows.size() ? rows.get(line) : null;
                }
                if (source != null) {
                    Object value = cellValue(resolve(source, col.path), col.props);
                    if (value != null) {
                        Cell cell = row.createCell(c);
                        cell.setCellStyle(styles.getDataStyle());
                        if (value instanceof Number && !asText) {
                            cell.setCellValue(((Number) value).doubleValue());
                        } else {
                            cell.setCellValue(value.toString());
                        }
                    }
                }
            }
        }
        return lines;
    }

    private static List<Column> columns(ExportWriterFormat format) {
        List<Column> columns = new ArrayList<>();
        addColumns(columns, format, null);
        for (ExportWriterFormat entry : format.next) {
            addColumns(columns, entry, entry.name);
        }
        return columns;
    }

    private static void addColumns(List<Column> columns, ExportWriterFormat format, String entry) {
        String group = entry == null ? format.name : entry;
        for (String field : format.fields) {
            Map<String, Object> props = format.properties.get(field);
            Object title = props == null ? null : props.get("DisplayName");
            columns.add(new Column(entry, group, field, title == null ? field : title.toString(), hint(props), props));
            List<String> flex = format.flexColumn.get(field);
            if (flex != null) {
                List<String> titles = format.flexColumnDisplay.get(field);
                List<String> hints = format.flexColumnDesc.get(field);
                for (int i = 0; i < flex.size(); i++) {
                    String flexTitle = titles != null && i < titles.size() ? titles.get(i) : flex.get(i);
                    String flexHint = hints != null && i < hints.size() ? hints.get(i) : null;
                    columns.add(new Column(entry, group, flex.get(i), flexTitle, flexHint, null));
                }
            }
        }
    }

    /** The options of a choice, one a line, or else the base-data properties expected. */
    private static String hint(Map<String, Object> props) {
        if (props == null) {
            return null;
        }
        List<String> options = strings(props.get("InputType"));
        if (!options.isEmpty()) {
            return String.join("\n", options);
        }
        List<String> keys = strings(props.get("DataKey"));
        return keys.isEmpty() ? null : String.join(OPTION_SEPARATOR, keys);
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                if (o != null) {
                    list.add(o.toString());
                }
            }
        } else if (value != null && !value.toString().isEmpty()) {
            list.add(value.toString());
        }
        return list;
    }

    /** The value at a dotted path; through a list, the values of each element. */
    private static Object resolve(Object source, String path) {
        Object current = source;
        for (String part : path.split("\\.")) {
            if (current instanceof List) {
                List<Object> values = new ArrayList<>();
                for (Object item : (List<?>) current) {
                    values.add(resolve(item, part));
                }
                current = values;
            } else if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(part);
            } else {
                return null;
            }
        }
        return current;
    }

    private static Object cellValue(Object value, Map<String, Object> props) {
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            StringJoiner joiner = new StringJoiner(",");
            for (Object item : (List<?>) value) {
                Object text = cellValue(item, props);
                if (text != null && !text.toString().isEmpty()) {
                    joiner.add(text.toString());
                }
            }
            return joiner.toString();
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = strings(props.get("DataKey"));
            if (!keys.isEmpty()) {
                StringJoiner joiner = new StringJoiner(OPTION_SEPARATOR);
                for (String key : keys) {
                    Object part = cellValue(resolve(map, key), Collections.emptyMap());
                    if (part != null && !part.toString().isEmpty()) {
                        joiner.add(part.toString());
                    }
                }
                return joiner.toString();
            }
            if (isLocaleText(map)) {
                Object text = map.get(Lang.get().name());
                return text != null ? text : map.values().stream().filter(v -> v != null).findFirst().orElse(null);
            }
            return map.containsKey("number") ? map.get("number") : JSON.toJSONString(map);
        }
        for (String option : strings(props.get("InputType"))) {
            int at = option.lastIndexOf(OPTION_SEPARATOR);
            if (at >= 0 && option.substring(at + OPTION_SEPARATOR.length()).trim().equals(value.toString())) {
                return option;
            }
        }
        return value;
    }

    private static boolean isLocaleText(Map<?, ?> map) {
        return !map.isEmpty() && map.keySet().stream().allMatch(k -> LOCALE_KEY.matcher(String.valueOf(k)).matches());
    }

    private static void setText(Cell cell, String text, CellStyle style) {
        cell.setCellStyle(style);
        if (text != null) {
            cell.setCellValue(text);
        }
    }
}
