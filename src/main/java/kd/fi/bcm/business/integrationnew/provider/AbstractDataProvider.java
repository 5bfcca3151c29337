/*
 * Fixes the order of one load: beforeLoadData, then doLoadData, then afterLoadData, with the data
 * set from doLoadData returned. Both hooks do nothing unless a subclass overrides them.
 */
package kd.fi.bcm.business.integrationnew.provider;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * loadData runs beforeLoadData, doLoadData and afterLoadData in that order.
 */
public abstract class AbstractDataProvider implements IDataProvider<IDataSet<IRow>> {

    protected IIntegrateContext _ctx;

    public AbstractDataProvider(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public IDataSet<IRow> loadData() {
        beforeLoadData();
        IDataSet<IRow> ds = doLoadData();
        // No finally block is used, so afterLoadData does not run when doLoadData throws.
        afterLoadData();
        return ds;
    }

    protected void beforeLoadData() {
    }

    protected abstract IDataSet<IRow> doLoadData();

    protected void afterLoadData() {
    }
}
