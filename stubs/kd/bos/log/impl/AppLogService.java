// Stand-in for the platform's application operation log service: entries are written to the table
// t_log_app of the in-process database.
package kd.bos.log.impl;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import kd.bos.db.impl.H2Store;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class AppLogService implements ILogService {

    private static final String CREATE = "create table if not exists t_log_app (fid bigint primary key, fuserid bigint,"
            + " forgid bigint, foptime timestamp, fclienttype varchar(50), fclientip varchar(100),"
            + " fclientname varchar(200), fbizappid varchar(50), fbizobjid varchar(100), fopname varchar(200),"
            + " fopdescription clob)";

    private static final String INSERT = "insert into t_log_app (fid, fuserid, forgid, foptime, fclienttype, fclientip,"
            + " fclientname, fbizappid, fbizobjid, fopname, fopdescription) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    @Override
    public void addLog(AppLogInfo logInfo) {
        addBatchLog(Collections.singletonList(logInfo));
    }

    @Override
    public void addBatchLog(List<AppLogInfo> logInfos) {
        H2Store.execute(con -> {
            try (Statement st = con.createStatement()) {
                st.execute(CREATE);
            }
            try (PreparedStatement ps = con.prepareStatement(INSERT)) {
                for (AppLogInfo info : logInfos) {
                    ps.setLong(1, H2Store.genLongId());
                    ps.setLong(2, info.getUserID());
                    ps.setLong(3, info.getOrgID());
                    ps.setTimestamp(4, info.getOpTime() == null ? null : new Timestamp(info.getOpTime().getTime()));
                    ps.setString(5, info.getClientType());
                    ps.setString(6, info.getClientIP());
                    ps.setString(7, info.getClientName());
                    ps.setString(8, info.getBizAppID());
                    ps.setString(9, info.getBizObjID());
                    ps.setString(10, info.getOpName());
                    ps.setString(11, info.getOpDescription());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            return null;
        });
    }
}
