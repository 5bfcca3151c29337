/*
 * Immutable holder that returns three outputs of sort handling together; the arrays are kept as
 * passed and not copied.
 */
package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;

/**
 * 排序处理的结果：关联了排序数据的数据集、排序表达式与追加的分组字段
 */
public class OrderResult {

    private final DataSet ds;
    private final String[] order;
    private final String[] groupby;

    public OrderResult(DataSet ds, String[] order, String[] groupby) {
        this.ds = ds;
        this.order = order;
        this.groupby = groupby;
    }

    public DataSet getDs() {
        return ds;
    }

    public String[] getOrder() {
        return order;
    }

    public String[] getGroupby() {
        return groupby;
    }
}
