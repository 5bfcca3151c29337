/*
 * Declares the extension data query service: it either fills rows laid out by the result metadata
 * or returns the query result as a DataSet.
 */
package kd.fi.bcm.business.extdata;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * 拓展数据查询服务
 */
public interface IExtQueryService {

    /**
     * 按查询信息取出数据行，按元数据布局
     */
    EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo);

    DataSet queryNewDataSet(EdQueryComInfo edQueryComInfo);
}
