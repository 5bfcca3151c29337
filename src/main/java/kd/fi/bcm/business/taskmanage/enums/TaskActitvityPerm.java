/*
 * Constant tables keyed by task activity type: the entity number string, a map from each activity
 * type to a pair of fixed string codes, and a map from each type to a group number from 1 to 4.
 * Both maps are built with double-brace initialisation, as anonymous HashMap subclasses. They are
 * public mutable maps, so a put anywhere changes them for every reader. Each of the fifteen
 * TaskActivityTypeEnum constants has an entry in both maps, so a lookup with a non-null constant
 * never returns null.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

public interface TaskActitvityPerm {

    String PermEntityNum = "bcm_taskactperm";

    /**
     * Each value pairs two opaque codes, kept as written. Report and ReportWorkStand map to
     * identical pairs, and several types share the same second code. Changing one entry does not
     * change the others.
     */
    Map<TaskActivityTypeEnum, Pair<String, String>> PermItemMap = new HashMap<TaskActivityTypeEnum, Pair<String, String>>() {
        {
            //期间管理、年初结转、汇率管理
            put(TaskActivityTypeEnum.PeriodManage, Pair.onePair("390ZZ3KTSZRQ", "13X5X/B5GMEL"));
            put(TaskActivityTypeEnum.YearCarry, Pair.onePair("391+6+SD2FV+", "/=NAF=U/PB06"));
            put(TaskActivityTypeEnum.ExchangeRate, Pair.onePair("391+=XJKW12T", "4715a0df000000ac"));
            //编制任务：股权及权益信息维护
            put(TaskActivityTypeEnum.Invest, Pair.onePair("391+FS47YVG1", "4715a0df000000ac"));
            //编制任务：合并所有权设置
            put(TaskActivityTypeEnum.InvestRelation, Pair.onePair("391+K5+V6BXE", "4715a0df000000ac"));
            //编制任务：公式取数
            put(TaskActivityTypeEnum.Formula, Pair.onePair("391+T4PWOWM/", "1GB4V51GHCE/"));
            //编制任务：集成取数
            put(TaskActivityTypeEnum.Integration, Pair.onePair("391+X2KHPMCF", "1T8/1A25NK8="));
            //编制任务：编制报表
            put(TaskActivityTypeEnum.Report, Pair.onePair("391/0XDQ/UZ9", "4715a0df000000ac"));
            // 编制任务：对账管理
            put(TaskActivityTypeEnum.Check, Pair.onePair("3=DE9//4JEC/", "47150e89000000ac"));
            //编制任务：调整抵销分录
            put(TaskActivityTypeEnum.Adjust, Pair.onePair("391/55JBBO5R", "4715a0df000000ac"));
            //编制任务：合并
            put(TaskActivityTypeEnum.Merge, Pair.onePair("391/87P13ARH", "13X5UC=DY6XF"));
            //编制任务：股权报告
            put(TaskActivityTypeEnum.InveReport, Pair.onePair("391/C/EI7CD6", "13X65LZQ=RM/"));
            //编制任务：调整抵销底稿
            put(TaskActivityTypeEnum.InvlimSheet, Pair.onePair("391/FGY45OND", "47156aff000000ac"));
            //编报工作台
            put(TaskActivityTypeEnum.ReportWorkStand, Pair.onePair("391/0XDQ/UZ9", "4715a0df000000ac"));
            //编制任务：交易抵销底稿
            put(TaskActivityTypeEnum.TradeOffsetPaper, Pair.onePair("4INJWQLV+GB2", "47150e89000000ac"));

        }
    };

    /**
     * Groups the activity types by number: 1 holds four types, 2 holds five, 3 holds five and 4
     * holds one. Adding a constant to TaskActivityTypeEnum without adding it here makes get return
     * null for it.
     */
    Map<TaskActivityTypeEnum, Integer> group = new HashMap<TaskActivityTypeEnum, Integer>() {
        {
            put(TaskActivityTypeEnum.PeriodManage, 1);
            put(TaskActivityTypeEnum.YearCarry, 1);
            put(TaskActivityTypeEnum.ExchangeRate, 1);
            put(TaskActivityTypeEnum.Invest, 1);
            put(TaskActivityTypeEnum.InvestRelation, 2);
            put(TaskActivityTypeEnum.Formula, 2);
            put(TaskActivityTypeEnum.Integration, 2);
            put(TaskActivityTypeEnum.Report, 2);
            put(TaskActivityTypeEnum.ReportWorkStand, 2);

            put(TaskActivityTypeEnum.Check, 3);
            put(TaskActivityTypeEnum.Adjust, 3);
            put(TaskActivityTypeEnum.Merge, 3);
            put(TaskActivityTypeEnum.InveReport, 3);
            put(TaskActivityTypeEnum.InvlimSheet, 3);
            // TradeOffsetPaper is the only member of group 4.
            put(TaskActivityTypeEnum.TradeOffsetPaper, 4);
        }
    };
}
