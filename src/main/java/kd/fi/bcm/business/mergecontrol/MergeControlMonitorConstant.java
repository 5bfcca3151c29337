/*
 * Holds the shared keys and settings of the merge-control monitor as public static final fields:
 * column keys for each list, chart series keys, hex colour codes, a percent format, a cache key,
 * query field lists, label keys, key prefixes and three fixed counts. Each column group gives its
 * keys its own prefix (ec, chk, report, chkreport, return, fc, unweave), so keys from different
 * groups never clash. Every field is a compile-time constant, so classes that read one copy its
 * value in when they are compiled and must be recompiled when it changes.
 */
package kd.fi.bcm.business.mergecontrol;

public class MergeControlMonitorConstant {

    // 企业列表/树/编辑区列常量
    public static final String col_ecranking="ecranking";//序号
    /**
     * Like the other column groups below, this one runs ranking, member id, number and name, then
     * its count and rate keys.
     */
    public static final String col_ecmemberid="ecmemberid";//实体id
    public static final String col_ecentitynumber="ecentitynumber";//实体编码
    public static final String col_ecentityname="ecentityname";//实体名称
    public static final String col_eccommitcount="eccommitcount";//填报总数
    public static final String col_uncommit="uncommit";//未提交
    public static final String col_returned="returned";//已退回
    public static final String col_commited="commited";//已提交
    /**
     * The rate key is separate from the count keys before it; PERCENT_FORMAT below prints a value
     * with two decimals and a percent sign.
     */
    public static final String col_commitrate="commitrate";//提交率



//核对列常量
    public static final String col_chkranking="chkranking";//序号
    /**
     * Check column group; the chk prefix keeps these keys apart from the ec keys above that carry
     * the same meanings.
     */
    public static final String col_chkmemberid="chkmemberid";//实体id
    public static final String col_chknumber="chknumber";//实体编码
    public static final String col_chkname="chkname";//实体名称
    public static final String col_chkcount="chkcount";//待核对
    public static final String col_unchk="unchk";//未核对
    public static final String col_chkunpass="chkunpass";//核对不通过
    public static final String col_chkpass="chkpass";//核对通过
    public static final String col_chkpassrate="chkpassrate";//核对通过率

    /**
     * Report column group, counting reports by state from not woven through complete to committed
     * or sent back.
     */
    public static final String col_reportranking="reportranking";//序号
    public static final String col_reportmemberid="reportmemberid";//实体id
    public static final String col_reportnumber="reportnumber";//编码
    public static final String col_reportname="reportname";//名称
    public static final String col_reportunweaven="reportunweaven";//未编制
    public static final String col_reportcount="reportcount";//填报数量
    public static final String col_reportweaving="reportweaving";//编制中
    public static final String col_reportcomplete="reportcomplete";//编制完成
    public static final String col_reportcommit="reportcommit";//已提交
    public static final String col_reportback="reportback";//已退回
    public static final String col_reportcommitrate="reportcommitrate";//提交率

//核对填报列常量


    public static final String col_chkreportranking="chkreportranking";//序号
    /**
     * Check-report group; the chkreport prefix keeps these keys apart from both the chk and the
     * report groups.
     */
    public static final String col_chkreportmemberid="chkreportmemberid";//实体id
    public static final String col_chkreportnumber="chkreportnumber";//编码
    public static final String col_chkreportname="chkreportname";//名称
    public static final String col_chkreportcount="chkreportcount";//核对填报数
    public static final String col_chkreportunpass="chkreportunpass";//未通过
    public static final String col_chkreportupnoteffect="chkreportupnoteffect";//非稽核未通过
    public static final String col_chkreportforcepass="chkreportforcepass";//强制通过
    public static final String col_chkreportpass="chkreportpass";//已通过
    public static final String col_chkreportpassrate="chkreportpassrate";//通过率

    /**
     * The return group holds only a count column and has no rate key.
     */
    public static final String col_returnranking="returnranking";//序号
    public static final String col_returnmemberid="returnmemberid";//企业id
    public static final String col_returnnumber="returnnumber";//企业编码
    public static final String col_returnname="returnname";//企业名称
    public static final String col_returnnum="returnnum";//退回数量


    /**
     * Unlike the count groups, the fc group holds a commit time, a committer and a return count
     * for each entity.
     */
    public static final String col_fcranking="fcranking";//序号
    public static final String col_fcmemberid="fcmemberid";//企业id
    public static final String col_fcentitynumber="fcentitynumber";//企业编码
    public static final String col_fcentityname="fcentityname";//企业名称
    public static final String col_fccommittime="fccommittime";//提交时间
    public static final String col_fccommiter="fccommiter";//提交人
    public static final String col_fcreturnnum="fcreturnnum";//退回次数

    /**
     * Unweave group; like col_returnnum in the return group, col_unweavenum is its single count
     * key.
     */
    public static final String col_unweaveranking="unweaveranking";//序号
    public static final String col_unweavememberid="unweavememberid";//企业id
    public static final String col_unweavenumber="unweavenumber";//企业编码
    public static final String col_unweavename="unweavename";//企业名称
    public static final String col_unweavenum="unweavenum";



    // Echarts图常量
    public static final String CHART_UNCOMMIT = "chart_uncommit";//企业填报状态统计：未提交
    public static final String CHART_RETURNED = "chart_returned";//企业填报状态统计：已退回
    public static final String CHART_COMMITED = "chart_commited";//企业填报状态统计：已提交
    public static final String CHART_PENDING = "chart_pending";//企业填报状态统计：待核对
    public static final String CHART_PROCESS = "chart_process";//企业填报状态统计：核对中
    public static final String CHART_UNCHK = "chart_unchk";//企业核对状态统计：未核对
    public static final String CHART_CHKPASS = "chart_chkpass";//企业核对状态统计：已通过
    public static final String CHART_CHKUNPASS = "chart_chkunpass";//企业核对状态统计：未通过

    /**
     * Report chart keys match the five report column states one to one; the column count and rate
     * have no chart key.
     */
    public static final String CHART_REPORTUNWEAVEN="chart_reportunweaven";
    public static final String CHART_REPORTWEAVING="chart_reportweaving";
    public static final String CHART_REPORTCOMPLETE="chart_reportcomplete";
    public static final String CHART_REPORTCOMMIT="chart_reportcommit";
    public static final String CHART_REPORTBACK="chart_reportback";

    /**
     * Check-report chart keys likewise mirror the unpass, not-effective, force-pass and pass
     * states of that column group.
     */
    public static final String CHART_CHKREPORTUNPASS="chart_chkreportunpass";
    public static final String CHART_CHKREPORTUNPASSNOTEFFECT="chart_chkreportunpassnoteffect";
    public static final String CHART_CHKREPORTFORCEPASS="chart_chkreportforcepass";
    public static final String CHART_CHKREPORTPASS="chart_chkreportpass";
    
    // 图表色值
    public static final String TANGERINE = "#EC8B60";//橙黄色
    /**
     * Colours are six-digit hex RGB strings with a leading hash.
     */
    public static final String ORANGE = "#FFA940";//橙色
    public static final String GREEN = "#73D13D";//绿色
    public static final String GRAY = "#E6E6E6";//灰色
    public static final String BLUE = "#276FF5";//蓝色
    public static final String DEEP_GRAY = "#666666";//深灰色
    public static final String BLACK = "#000000";//黑色
    public static final String LIGHT_BLUE = "#40A9FF";//浅蓝色
    /**
     * Two decimals, then a literal percent sign, with no scaling: String.format(PERCENT_FORMAT,
     * 87.456) gives 87.46%, and 0.5 gives 0.50%.
     */
    public static final String PERCENT_FORMAT = "%.2f%%";//百分比

    //缓存常量
    public static final String BASEMEMBER_ORGIDS = "baseMemberOrgIds";
    
    /**
     * Comma-separated field list with no spaces; dotted entries such as actor.name reach a field
     * of a referenced object.
     */
    public static final String FLOW_TASK_SELECT = "id,bizid,flowstep.flowstatus,finishtime,action,actor.name";
    public static final String RPTRECORD_SELECT = "id,entity,sendbacktimes,completetime,currency,reportstatus,template,commitor.name";
    
    /**
     * Label keys come in percent and scale pairs, one pair for each topic.
     */
    public static final String LABEL_CALCPERCENT = "calcpercent";
    public static final String LABEL_CALCSCALE = "calcscale";
    
    public static final String LABEL_PCCALCPERCENT = "pccalcpercent";
    public static final String LABEL_PCCALCSCALE = "pccalcscale";
    public static final String LABEL_EXAMINEPERCENT = "examinepercent";
    public static final String LABEL_EXAMINESCALE = "examinescale";
    public static final String LABEL_CHKPERCENT = "chkpercent";
    public static final String LABEL_CHKSCALE = "chkscale";
    
    
    public static final String LABEL_CHECKPERCENT = "checkpercent";
    public static final String LABEL_CHECKSCALE = "checkscale";
    
    //公共字段
    public static final String ITEM_COLOR="item_color";
    /**
     * Three generic item keys for a colour, a name and a number, not tied to any one column group.
     */
    public static final String ITEM_NAME="item_name";
    public static final String ITEM_NUM="item_num";

    public static final String UNWEAVEN_PROGRESS="unweaven_progress";
    public static final String UNWEAVEN_CAMPANY="unweaven_campany";
    public static final String UNWEAVEN_NUM="unweaven_num";
    public static final String UNWEAVEN_ICON="unweaven_icon";


    /**
     * One prefix each for the entity, chk, report and chkreport groups; each ends in an
     * underscore.
     */
    public static final String ENTITY_PREFIX="entity_";
    public static final String CHK_PREFIX="chk_";
    public static final String REPORT_PREFIX="report_";
    public static final String CHKREPORT_PREFIX="chkreport_";

    /**
     * These three counts are the only int constants; every other field is a string.
     */
    public static final int RETURN_COUNT_NUM=10;
    public static final int UNWEAVEN_COUNT_NUM=5;
    public static final int FC_ENTITY_NUM=10;


}
