/*
 * Runs one integration pass as a fixed template that subclasses fill in. The constructor reads two
 * global switches and builds the provider and output once, so they are shared by every later call.
 * execute then validates them, loads every source row, and calls the subclass's match for each row
 * against each mapped row. match fills the context's result, which the output then writes.
 * Subclasses supply only the groups, provider, output and matching; a subclass may override
 * execute.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.exception.InValidateParamIntegrateException;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * One integrate service of a scheme: it loads the source rows through its data provider, matches
 * each row against the mapped rows of its mapping groups, and hands the result to its output.
 * The dispatcher creates it by reflection with the context as the only constructor argument.
 */
public abstract class AbstractIntegrateService {

    protected IIntegrateContext _ctx;
    protected IDataProvider<IDataSet<IRow>> _provider;
    protected IOutput _output;
    /**
     * Read once from the global data-trace parameter; subclasses test it before attaching trace
     * data to a value.
     */
    protected boolean isOpenTrace;
    /**
     * Unmapped source dimensions are resolved in dimension-mapping order when set.
     */
    protected boolean isDataTransUseDimMapOrder;

    /**
     * getDataProvider and getOutput run inside this constructor, before subclass field
     * initializers, so overrides must not rely on subclass fields.
     */
    public AbstractIntegrateService(final IIntegrateContext ctx) {
        _ctx = ctx;
        // Both switches are read once per service instance, so a parameter change applies only to
        // services created afterwards.
        isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        isDataTransUseDimMapOrder = ConfigServiceHelper.getGlobalBoolParam("isDataTransUseDimMapOrder");
        _provider = getDataProvider();
        _output = getOutput();
    }

    protected void beforeExecute() {
        // Validation happens here rather than in the constructor, so a service with no mapping
        // groups never fails even when its provider or output is null.
        check();
    }

    /**
     * Order: validate, load, match every row against every mapped row of the service's groups,
     * then output. afterExecute runs only if nothing before it threw.
     */
    public void execute() {
        List<MappedGroup> groups = getServiceMappedGroup();
        // Returning here also skips loading and output, so no result is written for a scheme
        // without mappings.
        if (groups == null || groups.isEmpty()) {
            return;
        }
        beforeExecute();
        IDataSet<IRow> ds = _provider.loadData();
        // The loops call match once per combination of source row and mapped row, so the cost is
        // their product: 1,000 rows against two groups of 50 mapped rows is 100,000 calls.
        ds.forEach(row -> groups.forEach(g -> g.forEach(mrow -> match(row, mrow))));
        _output.output();
        afterExecute();
    }

    protected void afterExecute() {
    }

    /**
     * Puts the values of one source row that the mapped row accepts into the context's result.
     */
    public abstract void match(IRow row, MappedRow mappedRow);

    /**
     * The mapping groups this service integrates.
     */
    public abstract List<MappedGroup> getServiceMappedGroup();

    protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract IOutput getOutput();

    protected void check() {
        // Both checks throw before any data is loaded, so a missing provider never reaches
        // loadData.
        if (_provider == null) {
            throw new InValidateParamIntegrateException("integrate provider is null");
        }
        if (_output == null) {
            throw new InValidateParamIntegrateException("integrate output is null");
        }
    }
}
