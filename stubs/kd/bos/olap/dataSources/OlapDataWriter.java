/*
 * Stand-in for the OLAP server's cell writer (kd.bos.olap): writes the cells of a cell set into
 * the cube of the save, each at its fixed and cross members and the default member of every other
 * dimension. A null value clears the cell. Nothing is kept until flush().
 */
package kd.bos.olap.dataSources;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class OlapDataWriter implements AutoCloseable {

    private final String cube;
    private final SaveCommandInfo info;
    private Connection connection;
    private OlapStore.Outline outline;

    OlapDataWriter(String cube, SaveCommandInfo info) {
        this.cube = cube;
        this.info = info;
    }

    /** One cell: the members of the dimensions, and the values of the measures (null clears). */
    public void write(String[] dimensions, String[] members, String[] measures, Object[] values) {
        try {
            if (connection == null) {
                connection = OlapStore.open();
                connection.setAutoCommit(false);
                outline = new OlapStore.Outline(connection, cube);
            }
            String coord = OlapStore.saveCoord(connection, outline, info, dimensions, members);
            boolean any = false;
            for (int i = 0; i < measures.length; i++) {
                OlapStore.requireMeasure(outline, measures[i]);
                OlapStore.putCell(connection, cube, measures[i], coord, values[i]);
                any |= values[i] != null;
            }
            for (Map.Entry<String, Object> constant : info.getConstMeasures().entrySet()) {
                OlapStore.requireMeasure(outline, constant.getKey());
                OlapStore.putCell(connection, cube, constant.getKey(), coord, any ? constant.getValue() : null);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    /** Keeps what was written. */
    public void flush() {
        if (connection != null) {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                // the connection is closed below either way
            }
            OlapStore.close(connection);
            connection = null;
        }
    }
}
