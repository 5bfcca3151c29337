/*
 * Groups the integration result by its fixed-dimension members and writes each group to the
 * scheme's extended model. handleGroupResult is left empty, so all the work happens in doOutput.
 * Each group's stored rows are deleted before its values are saved. The total number of saved
 * values is published to the context as "InsertOlapCount".
 */
package kd.fi.bcm.business.integrationnew.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.IValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Writes the matched extended-data values of an XExtend scheme into the scheme's extended model
 * ("extendModelId"). Values are grouped by their fixed dimensions (entity, scenario, year,
 * period, currency, process, audit trail; the context's members, or the scheme's target default,
 * where a value has none); each group replaces the stored rows of its scope, saved with the
 * extended fields as columns and the remaining properties as row dimensions.
 */
public class XExtendOutPut extends AbstractOutput {

    /**
     * The order of this list is also the order of each group key and of the fixed dimensions set
     * on the save info.
     */
    private static final List<String> FIX_DIMS = Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail");

    public XExtendOutPut(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet) {
        // XExtend services match without mapping groups; everything is written in doOutput.
    }

    @Override
    protected void doOutput() {
        // With no extended model or an empty result, nothing is written and the count is reported
        // as 0.
        Long extendModelId = _ctx.getCustomParam("extendModelId");
        if (extendModelId == null || _ctx.getResult().isEmpty()) {
            _ctx.putCustomParam("InsertOlapCount", 0);
            return;
        }
        ExtendsModel extendsModel = new ExtendsModel(extendModelId);
        // The extended model's field numbers are the columns, and these properties are saved as
        // values rather than as dimensions.
        List<String> cols = extendsModel.getExtFieldEntry().stream().map(e -> e.getExtField().getNumber()).collect(Collectors.toList());
        // the service names each value after its source dimension or column (singleDimMap: target -> source)
        Map<String, String> singleDimMap = _ctx.getCustomParam("singleDimMap");
        Map<String, String> src = singleDimMap == null ? new HashMap<>() : singleDimMap;
        Map<String, String> target = new HashMap<>(16);
        // The inverted map lets a property named after a source be reported under its target
        // dimension; e.g. {Entity=org} gives {org=Entity}.
        src.forEach((t, sn) -> target.put(sn, t));
        Map<List<String>, List<IValueItem>> groups = new LinkedHashMap<>(16);
        for (ValueList vl : _ctx.getResult().values()) {
            for (IValueItem item : vl.getValueList()) {
                List<String> key = new ArrayList<>(FIX_DIMS.size());
                for (String dim : FIX_DIMS) {
                    // The property is looked up under the source name mapped to the dimension, or
                    // under the dimension name itself; e.g. with {Entity=org}, Entity is read from
                    // property "org".
                    Object v = item.getProperty(src.getOrDefault(dim, dim));
                    key.add(v == null ? defaultMember(dim) : v.toString());
                }
                // List keys compare by content, so values with the same seven members land in one
                // group.
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
            }
        }
        String modelNumber = MemberReader.findModelSNumberById(_ctx.getModel().p1);
        int count = 0;
        for (Map.Entry<List<String>, List<IValueItem>> group : groups.entrySet()) {
            EDSaveComInfo eci = new EDSaveComInfo(modelNumber, extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());
            eci.setIgnoreuniquevalue(true);
            Map<String, String> fixDim = new LinkedHashMap<>(8);
            // A null member, which defaultMember gives when the context's member number is null,
            // leaves that dimension out of the group's fixed dims.
            for (int i = 0; i < FIX_DIMS.size(); i++) {
                if (group.getKey().get(i) != null) {
                    fixDim.put(FIX_DIMS.get(i), group.getKey().get(i));
                }
            }
            eci.setFixDim(fixDim);
            eci.setCols(cols.toArray(new String[0]));
            // The row dimensions come from the first item's property names, translated back to
            // target names and stripped of fixed dims and columns; e.g. properties org, Account
            // and Amount with Amount a column leave [Account].
            List<String> dims = group.getValue().get(0).getProperties().keySet().stream().map(k -> target.getOrDefault(k, k))
                    .filter(k -> !FIX_DIMS.contains(k) && !cols.contains(k)).collect(Collectors.toList());
            eci.setDims(dims.toArray(new String[0]));
            for (IValueItem item : group.getValue()) {
                // Column values are kept as their objects, while dimension values are turned into
                // strings or null.
                Object[] values = cols.stream().map(c -> item.getProperty(src.getOrDefault(c, c))).toArray();
                String[] dimValues = dims.stream().map(d -> {
                    Object v = item.getProperty(src.getOrDefault(d, d));
                    return v == null ? null : v.toString();
                }).toArray(String[]::new);
                eci.addValue(values, dimValues);
            }
            // a collection replaces the org's rows of the group's scope, as the dispatcher clears no XExtend scheme
            ExtDataServiceHelper.deleteDataBySaveInfo(eci);
            ExtDataServiceHelper.saveData(eci);
            // The count adds the number of values held by each group's save info.
            count += eci.getValue().size();
        }
        _ctx.putCustomParam("InsertOlapCount", count);
    }

    private String defaultMember(String dim) {
        // Entity, Scenario, Year, Period and Currency fall back to the context's members. Process,
        // AuditTrail and any other dimension use the first default value the scheme sets for that
        // target dimension, or the literal "EIRpt" when it sets none.
        switch (dim) {
            case "Entity":
                return _ctx.getOrg().p2;
            case "Scenario":
                return _ctx.getScene().p2;
            case "Year":
                return _ctx.getFy().p2;
            case "Period":
                return _ctx.getPeriod().p2;
            case "Currency":
                return _ctx.getCurrency().p2;
            default:
                return _ctx.getTargetDefaultValsMap().values().stream().filter(d -> dim.equals(d.getDimItem().getNumber()))
                        .flatMap(d -> d.getDefVals().stream()).map(v -> v.getNumber()).findFirst().orElse("EIRpt");
        }
    }
}
