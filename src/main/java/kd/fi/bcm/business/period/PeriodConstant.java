/*
 * Column names, period open and close operation keys and single-letter status codes for period
 * data, plus helpers that build the property list and query select strings over the organisation
 * and period-setting columns.
 */
package kd.fi.bcm.business.period;

import java.util.ArrayList;
import java.util.List;

public class PeriodConstant {
    public static final String COL_ID = "id";
    public static final String COL_ORG = "org";

    public static final String COL_ORGNUMBER = "orgnumber";
    public static final String COL_PERIODSETTING = "periodsetting";
    public static final String COL_MEMBERID = "memberid";
    public static final String COL_NUMBER = "number";
    public static final String COL_LONGNUMBER = "longnumber";
    public static final String COL_NAME = "name";
    public static final String COL_LEVEL = "level";
    public static final String COL_ISLEAF = "isleaf";
    public static final String COL_ISEXCHANGERATE = "isexchangerate";

    public static final String COL_DATASTATUS = "datastatus";   // 数据录入状态
    public static final String COL_ENTRYSTATUS = "entrystatus"; //录入状态
    public static final String COL_CHECKSTATUS = "checkstatus"; //校验状态
    public static final String COL_EXECUTEACTION = "executeaction"; //执行动作
    public static final String COL_OPERATOR = "operator";        //操作人
    public static final String COL_OPTIME = "optime";            //操作时间

    /**
     * 开放（关闭）数据期间
     */
    public static final String OPENDATAPERIOD = "opendataperiod";
    public static final String CLOSEDATAPERIOD = "closedataperiod";
    /**
     * 开放（关闭）调整期间
     */
    public static final String OPENADJUSTPERIOD = "openadjustperiod";
    public static final String CLOSEADJUSTPERIOD = "closeadjustperiod";
    /**
     * 开放（关闭）核对期间
     */
    public static final String OPENCHECKPERIOD = "opencheckperiod";
    public static final String CLOSECHECKPERIOD = "closecheckperiod";

    /**
     * Status and operation values are stored as single letters. A to C are named as statuses and D
     * to G as period operations.
     */
    public static final String STATUS_OPEN = "A";
    public static final String STATUS_CLOSE = "B";
    public static final String STATUS_UNTREATED = "C";
    public static final String CLOSE_PERIOD = "D";
    public static final String UNTREATED = "E";
    public static final String OPENCHECKPERIOD_OP = "F";
    public static final String CLOSECHECKPERIOD_OP = "G";


    /**
     * A null entityType returns both groups, 14 names in total. "org" returns the 8 member columns
     * and "periodsetting" the 6 status columns. Any other value returns an empty list.
     */
    public static List<String> getProperties(String entityType) {
        List<String> properties = new ArrayList<>(20);
        if (entityType == null || "org".equals(entityType)) {
            properties.add(COL_ID);
            properties.add(COL_NUMBER);
            properties.add(COL_LONGNUMBER);
            properties.add(COL_NAME);
            properties.add(COL_MEMBERID);
            properties.add(COL_LEVEL);
            properties.add(COL_ISLEAF);
            properties.add(COL_ISEXCHANGERATE);
        }

        if (entityType == null || "periodsetting".equals(entityType)) {
            properties.add(COL_DATASTATUS);
            properties.add(COL_ENTRYSTATUS);
            properties.add(COL_CHECKSTATUS);
            properties.add(COL_EXECUTEACTION);
            properties.add(COL_OPTIME);
            properties.add(COL_OPERATOR);
        }
        return properties;
    }

    /**
     * Aliases id as memberid and also selects parent, parent.number and dseq, which getProperties
     * does not list.
     */
    public static String getOrgSelectStr() {
        return "id, id as memberid, name,longnumber, number, isleaf, level, parent,parent.number,isexchangerate, dseq";
    }

    /**
     * Selects id plus the same six columns as getProperties' periodsetting group.
     */
    public static String getSelectAllStr() {
        return "id,datastatus,entrystatus,checkstatus,executeaction,operator,optime";
    }

}
