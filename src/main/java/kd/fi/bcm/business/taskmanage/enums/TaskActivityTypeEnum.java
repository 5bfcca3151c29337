/*
 * Enumerates the task activity types. Each constant carries a numeric string code, a multilingual
 * name bridge, a status class and a menu form id. Constants can be looked up by code, which throws
 * if the code is unknown, or by constant name, which returns null. Static helpers return a fixed
 * subset of types and, for a given type, the list of related operations.
 */
package kd.fi.bcm.business.taskmanage.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.ReportStatus;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * Declaration order differs from code order: ReportWorkStand ("14") and Check ("13") are declared
 * before Adjust ("9"). values(), and so each lookup scan, follows declaration order. The codes "1"
 * to "15" are each used once.
 */
public enum  TaskActivityTypeEnum {
    PeriodManage("1", new MultiLangEnumBridge("期间管理", "TaskActivityTypeEnum_0", "fi-bcm-business"), AbstractStatus.class, "bcm_periodsetting"),
    YearCarry("2", new MultiLangEnumBridge("年初结转", "TaskActivityTypeEnum_1", "fi-bcm-business"), AbstractStatus.class, "bcm_carrylist"),
    ExchangeRate("3", new MultiLangEnumBridge("汇率管理", "TaskActivityTypeEnum_2", "fi-bcm-business"), AbstractStatus.class, "bcm_exchangerate_maintain"),
    Invest("4", new MultiLangEnumBridge("股权及权益信息维护", "TaskActivityTypeEnum_3", "fi-bcm-business"), AbstractStatus.class, "bcm_invsharerelalist"),
    InvestRelation("5", new MultiLangEnumBridge("合并所有权设置", "TaskActivityTypeEnum_4", "fi-bcm-business"), AbstractStatus.class, "bcm_invrelation_search"),
    Formula("6", new MultiLangEnumBridge("公式取数", "TaskActivityTypeEnum_5", "fi-bcm-business"), AbstractStatus.class, "bcm_datacollection"),
    Integration("7", new MultiLangEnumBridge("集成取数", "TaskActivityTypeEnum_6", "fi-bcm-business"), AbstractStatus.class, "bcm_isschemecollectlist2"),
    /**
     * Report and Check are the only constants given ReportStatus. All the others use
     * AbstractStatus.
     */
    Report("8", new MultiLangEnumBridge("编制报表", "TaskActivityTypeEnum_7", "fi-bcm-business"), ReportStatus.class, "bcm_report_list"),
    ReportWorkStand("14", new MultiLangEnumBridge("编报工作台", "TaskActivityTypeEnum_13", "fi-bcm-business"), AbstractStatus.class, "bcm_report_workbenchback"),
    Check("13", new MultiLangEnumBridge("对账管理", "TaskActivityTypeEnum_12", "fi-bcm-business"), ReportStatus.class, "bcm_checkmainpage"),
    Adjust("9", new MultiLangEnumBridge("调整抵销分录", "TaskActivityTypeEnum_8", "fi-bcm-business"), AbstractStatus.class, "bcm_rptadjust_list"),
    Merge("10", new MultiLangEnumBridge("智能合并", "TaskActivityTypeEnum_9", "fi-bcm-business"), AbstractStatus.class, "bcm_mergecontrollist"),
    InveReport("11", new MultiLangEnumBridge("股权报告", "TaskActivityTypeEnum_10", "fi-bcm-business"), AbstractStatus.class, "bcm_invsharereport"),
    InvlimSheet("12", new MultiLangEnumBridge("调整抵销底稿", "TaskActivityTypeEnum_11", "fi-bcm-business"), AbstractStatus.class, "bcm_invlimsheetlist"),
    TradeOffsetPaper("15", new MultiLangEnumBridge("交易抵销底稿", "TaskActivityTypeEnum_14", "fi-bcm-business"), AbstractStatus.class, "bcm_intrreportlist");


    private String type;
    private MultiLangEnumBridge bridge;
    private Class<AbstractStatus> statusClass;
    private String menuFormId;

    /**
     * statusClass is a raw Class, so ReportStatus.class can be stored in the Class<AbstractStatus>
     * field without a compile-time type check.
     */
    TaskActivityTypeEnum(String type, MultiLangEnumBridge bridge, Class statusClass, String menuFormId) {
        this.type = type;
        this.bridge = bridge;
        this.statusClass = statusClass;
        this.menuFormId = menuFormId;
    }


    public String getType() {
        return type;
    }

    /**
     * Enum constants are JVM-wide singletons, so calling this changes the code that getEnumByType
     * matches for every caller.
     */
    public void setType(String type) {
        this.type = type;
    }


    public String getName() {
        return bridge.loadKDString();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Scans in declaration order and calls equals on each constant's code. A null or unknown
     * argument, such as "16", matches nothing and ends in a KDBizException rather than a null
     * result.
     */
    public static TaskActivityTypeEnum getEnumByType(String type) {
        for (TaskActivityTypeEnum e : TaskActivityTypeEnum.values()) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        throw new KDBizException("not found TaskActivityTypeEnum type : " + type);
    }


    /**
     * Builds a new mutable list on each call, so callers may change it without affecting each
     * other.
     */
    public static List<TaskActivityTypeEnum> getRptEnum(){
        return Lists.newArrayList(PeriodManage,YearCarry,ExchangeRate,Formula,Report);
    }

    /**
     * The result always starts with TaskRelaOperEnum.NULL. For example, Merge gives [NULL,
     * MergeEcSubmit, MergeArchive], Report gives [NULL, ReportSubmit], and null or any other type
     * gives [NULL]. A capacity of 4 covers the largest case.
     */
    public static List<TaskRelaOperEnum> getRelaOper(TaskActivityTypeEnum typeEnum){
        List<TaskRelaOperEnum> list = new ArrayList<>(4);
        list.add(TaskRelaOperEnum.NULL);
        if(null != typeEnum){
            switch (typeEnum){
                case Merge:
                    list.add(TaskRelaOperEnum.MergeEcSubmit);
                    list.add(TaskRelaOperEnum.MergeArchive);
                    break;
                case Report:
                    list.add(TaskRelaOperEnum.ReportSubmit);
                    break;
            }
        }
        return list;
    }

    public Class<AbstractStatus> getStatusClass() {
        return statusClass;
    }

    public String getMenuFormId() {
        return menuFormId;
    }

    /**
     * Matches the Java constant name exactly and case-sensitively, such as "Report" and not the
     * code "8". Unlike getEnumByType, it returns null when nothing matches, including for a null
     * name.
     */
    public static TaskActivityTypeEnum getEnum(String name) {
        for (TaskActivityTypeEnum e : TaskActivityTypeEnum.values()) {
            if (e.name().equals(name)){
                return e;
            }
        }
        return null;
    }
}
