/*
 * Fixes the order of a load for DI providers. Subclasses supply doLoadData and doLoadDataSet, and
 * may override the beforeLoadData and afterLoadData hooks, which do nothing by default.
 */
package kd.fi.bcm.business.integration.di.provider;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * loadData runs beforeLoadData, doLoadData and afterLoadData in that order; loadDataSet hands on
 * the open DataSet of doLoadDataSet.
 */
public abstract class AbstractDIDataProvider implements IDIDataProvider<IDataSet<IRow>> {

    protected DIIIntegrateContext _ctx;

    public AbstractDIDataProvider(DIIIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public IDataSet<IRow> loadData() {
        beforeLoadData();
        IDataSet<IRow> ds = doLoadData();
        afterLoadData();
        return ds;
    }

    @Override
    public DataSet loadDataSet() {
        // Only beforeLoadData runs on this path; afterLoadData is not called, and the returned
        // DataSet stays open for the caller to close.
        beforeLoadData();
        return doLoadDataSet();
    }

    protected void beforeLoadData() {
    }

    protected abstract IDataSet<IRow> doLoadData();

    protected abstract DataSet doLoadDataSet();

    protected void afterLoadData() {
    }
}
