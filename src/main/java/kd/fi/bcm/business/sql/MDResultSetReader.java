/*
 * A result set that keeps the CellSetResultSet it was populated from, so that closing it also
 * releases the data reader and the connection.
 */
package kd.fi.bcm.business.sql;

/**
 * 查询后持有多维连接的结果集；关闭时连同数据读取器与连接一起释放。
 */
public class MDResultSetReader extends MDResultSet {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized copy holds no source and its close skips this step.
     */
    private transient CellSetResultSet source;

    @Override
    public void populate(CellSetResultSet rs) {
        this.source = rs;
        super.populate(rs);
    }

    @Override
    public void close() {
        // The parent is closed first; the source is then cleared, so a second close releases
        // nothing again.
        super.close();
        if (source != null) {
            source.close();
            source = null;
        }
    }
}
