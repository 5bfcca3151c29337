/*
 * Stand-in for the schedule helper of the platform's EPM base module (kd.epm.epbs). Task
 * definitions, jobs and schedules are rows of the tables epbs_sch_taskdefine, epbs_sch_job and
 * epbs_sch_schedule in the in-process store; running them is the platform scheduler's part.
 */
package kd.epm.epbs.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.impl.H2Store;

public class ScheduleUtil {

    private static final String[] DDL = {
        "create table if not exists epbs_sch_taskdefine (fid varchar(64) primary key, fname varchar(200),"
            + " fclassname varchar(500), fappid varchar(64))",
        "create table if not exists epbs_sch_job (fid varchar(64) primary key, fnumber varchar(200), fname varchar(500),"
            + " fclassname varchar(500), fappid varchar(64), fparams clob)",
        "create table if not exists epbs_sch_schedule (fid varchar(64) primary key, fnumber varchar(200),"
            + " fname varchar(500), fjobid varchar(64), fplantime timestamp, fexpiretime timestamp, ftxthost varchar(100))"};

    /** The number of a schedule ("_S" appended) or of a job ("_J" appended). */
    public static String numberFormat(String number, boolean isSchedule) {
        return number + (isSchedule ? "_S" : "_J");
    }

    /** The schedule of that number (id and number), or null. */
    public static DynamicObject getScheduleDyn(String number) {
        try (Connection conn = connect();
             PreparedStatement ps = conn.prepareStatement("select fid, fnumber from epbs_sch_schedule where fnumber = ?")) {
            ps.setString(1, number);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                DynamicObject schedule = new DynamicObject(new DynamicObjectType("sch_schedule"));
                schedule.set("id", rs.getString(1));
                schedule.set("number", rs.getString(2));
                return schedule;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void createTaskDefine(String name, String className, String appId) {
        execute("merge into epbs_sch_taskdefine (fid, fname, fclassname, fappid) key (fid) values (?, ?, ?, ?)",
                className, name, className, appId);
    }

    /** Stores the job and its schedule; the job's id is set on the model. Returns the schedule id. */
    public static String createSchedule(ScheduleModel model) {
        String jobId = newId();
        String scheduleId = newId();
        execute("insert into epbs_sch_job (fid, fnumber, fname, fclassname, fappid, fparams) values (?, ?, ?, ?, ?, ?)",
                jobId, model.jobNumber, model.jobName, model.className, model.appId, JSON.toJSONString(model.paramMap));
        execute("insert into epbs_sch_schedule (fid, fnumber, fname, fjobid, fplantime, fexpiretime, ftxthost)"
                + " values (?, ?, ?, ?, ?, ?, ?)", scheduleId, model.scheduleNumber, model.scheduleName, jobId,
                timestamp(model.planTime), timestamp(model.expireTime), model.txthost);
        model.jobId = jobId;
        return scheduleId;
    }

    public static void updateJobParams(String jobId, Map<String, Object> params) {
        execute("update epbs_sch_job set fparams = ? where fid = ?", JSON.toJSONString(params), jobId);
    }

    private static Timestamp timestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void execute(String sql, Object... params) {
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connect() throws SQLException {
        Connection conn = H2Store.getConnection();
        try (Statement st = conn.createStatement()) {
            for (String ddl : DDL) {
                st.execute(ddl);
            }
        }
        return conn;
    }

    /** What a schedule is made of: its job's class, parameters and timing. */
    public static class ScheduleModel {
        private String appId;
        private String scheduleNumber;
        private String scheduleName;
        private String jobNumber;
        private String jobName;
        private String className;
        private Date expireTime;
        private Date planTime;
        private Map<String, Object> paramMap;
        private String txthost;
        private String jobId;

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setScheduleNumber(String scheduleNumber) {
            this.scheduleNumber = scheduleNumber;
        }

        public void setScheduleName(String scheduleName) {
            this.scheduleName = scheduleName;
        }

        public void setJobNumber(String jobNumber) {
            this.jobNumber = jobNumber;
        }

        public void setJobName(String jobName) {
            this.jobName = jobName;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setExpireTime(Date expireTime) {
            this.expireTime = expireTime;
        }

        public void setPlanTime(Date planTime) {
            this.planTime = planTime;
        }

        public void setParamMap(Map<String, Object> paramMap) {
            this.paramMap = paramMap;
        }

        public void setTxthost(String txthost) {
            this.txthost = txthost;
        }

        public String getJobId() {
            return jobId;
        }
    }
}
