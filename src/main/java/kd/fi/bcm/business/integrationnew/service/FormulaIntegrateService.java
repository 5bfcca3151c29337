/*
 * Runs the formula side of a scheme through the common template. The context supplies the formula
 * mapping groups, FormulaDataProvider supplies the evaluated rows, and FormulaOutPut writes the
 * result. match links each evaluated row to the mapped row that shares its key. It files one value
 * per link in the context's result, which the output later reads.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.FormulaOutPut;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaRow;

/**
 * Integrates the formula mappings of a scheme: the provider evaluates each formula row's
 * expression, and each result is matched to the mapped row whose uuid is its key.
 */
public class FormulaIntegrateService extends AbstractIntegrateService {

    public FormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getFormulaMappedGroup();
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new FormulaDataProvider(_ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new FormulaOutPut(_ctx);
    }

    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {
        // The cast relies on the provider yielding only FormulaRow objects; any other row type
        // throws ClassCastException here.
        FormulaRow row = (FormulaRow) resultRow;
        // A mapped row with no uuid never matches, and a row whose key names another mapped row is
        // skipped. Each formula result therefore lands on exactly the mapped rows carrying its
        // key.
        if (mappedRow.getUuid() == null || !mappedRow.getUuid().equals(row.getFormulaKey())) {
            return;
        }
        Map<MappedRow, ValueList> result = _ctx.getResult();
        // Creates the list on first use and reuses it afterwards, so several rows with the same
        // key add values to one list instead of replacing each other.
        ValueList valueList = result.computeIfAbsent(mappedRow, k -> new ValueList());
        ValueItem valueItem = new ValueItem();
        valueItem.setValue(row.getFormulaValue());
        // The number flag, fit values and any error travel as named properties beside the value,
        // so a failed evaluation is still recorded with its error.
        valueItem.setProperty("isNumber", row.isNumber());
        valueItem.setProperty("fitNumber", row.getFitNumber());
        valueItem.setProperty("fitDim", row.getFitDim());
        valueItem.setProperty("error", row.getError());
        valueItem.setDataTraceFrom(row.getDataTraceFrom());
        valueList.addValue(valueItem);
    }
}
