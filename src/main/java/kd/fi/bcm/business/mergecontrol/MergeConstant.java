/*
 * String constants shared by merge-control code. They cover column names (the col_ prefix),
 * one-letter status codes, calculation-flag codes, processing-scope codes and item keys. They also
 * include comma-separated field lists passed to queries as select strings. Status, flag and scope
 * values are text, so they are compared as strings, not numbers.
 */
package kd.fi.bcm.business.mergecontrol;

public class MergeConstant {
    public static final String col_mergedatasource = "mergedatasource";
    public static final String col_calculatestatus = "calculatestatus";
    public static final String col_chkstatus = "chkstatus";
    public static final String col_mergestatus = "mergestatus";
    public static final String col_pccalculatestatus = "pccalculatestatus";

    public static final String col_flowstatus = "flowstatus";
    public static final String col_pcflowstatus = "pcflowstatus";
    /**
     * Each stage prefix extends the matching plain column name: flowstatus becomes
     * flowstatusstage, pcflowstatus becomes pcflowstatusstage and chkstatus becomes
     * chkstatusstage.
     */
    public static final String col_stage_ecflowstatus_prefix = "flowstatusstage";
    public static final String col_stage_pcflowstatus_prefix = "pcflowstatusstage";
    public static final String col_stage_chkstatus_prefix = "chkstatusstage";
    public static final String col_archivestatus = "archivestatus";
    public static final String col_checkstatus = "checkstatus";
    public static final String col_adjuststatus = "adjuststatus";

    public static final String col_isversioned = "isversioned";

    public static final String col_scenename = "scenename";
    public static final String col_begintime = "begintime";
    public static final String col_endtime = "endtime";

    /**
     * The stored value, modifiername, differs from the constant's name, as does flowusername for
     * col_flow_modifier; lookups must use the value.
     */
    public static final String col_modifier = "modifiername";
    public static final String col_modifytime = "modifytime";

    public static final String col_flow_modifier = "flowusername";
    public static final String col_flow_time = "flowtime";

    public static final String col_ecdataid = "ecdataid";
    public static final String col_pcdataid = "pcdataid";
    public static final String col_currencynumber ="currencynumber";
    public static final String col_progressid = "progressid";
    public static final String col_ismerge = "ismerge";
    public static final String col_creator = "creator";
    public static final String col_createtime = "createtime";
    //执行状态-未操作
    public static final String STATUS_NONE = "";
    //执行状态-待处理
    public static final String STATUS_PENDING = "A";
    //执行状态-审批中
    public static final String STATUS_UNDONE = "B";
    //执行状态-已完成
    public static final String STATUS_SUCCESS = "C";
    //执行状态-已归档
    public static final String STATUS_ARCHIVE = "D";
    //执行状态-执行失败
    public static final String STATUS_FAIL = "E";
    //执行状态-执行中
    public static final String STATUS_PROCESSING = "Z";
    //执行状态-需要执行
    public static final String STATUS_UPDATED = "F";
    //执行状态-驳回
    public static final String STATUS_UNPASS = "U";

    // 发起计算分类
    // 全部
    public static final String AUTOCALFLAG_ALL = "0";
    // 汇率处理
    public static final String AUTOCALFLAG_EC = "1";
    // 汇兑调整
    public static final String AUTOCALFLAG_PC = "2";

    // 处理范围
    public static final String INCLUDE_SELF = "1";
    /**
     * These scope codes are the strings "1" to "3" and are separate from the int MERGE_SCOPE
     * values in MergeCondition.
     */
    public static final String INCLUDE_SUB = "2";
    public static final String INCLUDE_ALLSUB = "3";

    /**
     * Item keys, each one a plain lowercase name.
     */
    public static final String ITEM_CAL = "execcalculate";

    public static final String ITEM_CONVERT = "execconvert";

    public static final String ITEM_CONTRIBUTE = "execcontribution";

    /**
     * Dotted paths read fields of related objects. Aliases rename columns: id also comes back as
     * memberid, parent as parentid and currency.number as currencynumber. currency.name is aliased
     * to currencyname without the word "as".
     */
    public static final String ORGSELECT_FIELDS = "id,id as memberid,name,number,longnumber,isleaf,level,currency,currency.number as currencynumber,currency.name currencyname,parent,parent as parentid,parent.number,dseq,copyfrom,share,storagetype,isexchangerate";

    /**
     * One comma-separated string with no spaces, so adding a field means appending a name to the
     * list. Related values such as flowtask.flowstep.sort and modifier.name are read through
     * dotted paths.
     */
    public static final String SELECT_FIELDS = "id,mergestatus,calculatestatus,flowstatus,archivestatus,chkstatus,checkstatus,progressid,flowtask,flowtask.action,flowtask.flowstep.sort,begintime,endtime,orgnumber,currencynumber,modifier.name";
    /**
     * Stage records reach the org and currency numbers through mergecontrol, and read the
     * lockstage fields alongside their own flow and check status.
     */
    public static final String SELECT_STAGE_FIELDS = "id,model,mergecontrol,mergecontrol.orgnumber,mergecontrol.currencynumber,lockstage,lockstage.id,lockstage.number,lockstage.stage,chkstatus,flowtask,flowtask.id,flowtask.action,flowtask.flowstep.sort,flowstatus,modifier,modifytime";

    /**
     * The four fields model, scenario, year and period, in a single select string.
     */
    public static final String REL_FIELDS = "model,scenario,year,period";

}
