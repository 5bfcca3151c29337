/*
 * Lists the system variables with their fixed member ids, numbers and localised names. It tells
 * whether a member number is a dimension variable, and builds the variable list an investment rule
 * may use.
 */
package kd.fi.bcm.common.enums.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * The system variables that stand as members (kept under the dimension-variable model): the id
 * of the member row, its number and display name.
 */
public enum SystemVarsEnum {

    /**
     * Ids are text digits "1" to "5" in declaration order. Numbers are compared exactly, so "$cur"
     * is not CURRENT.
     */
    CURRENT("1", "$Cur", new MultiLangEnumBridge("当前成员", "SystemVarsEnum_0", "fi-bcm-common")),
    RELATE_ENTITY("2", "RelateEntity", new MultiLangEnumBridge("关联组织", "SystemVarsEnum_1", "fi-bcm-common")),
    MC_INV_UNIT("3", "MCInvUnit", new MultiLangEnumBridge("投资单位", "SystemVarsEnum_2", "fi-bcm-common")),
    MC_SUB_UNIT("4", "MCSubUnit", new MultiLangEnumBridge("被投资单位", "SystemVarsEnum_3", "fi-bcm-common")),
    PR_NONE("5", "PRNone", new MultiLangEnumBridge("空", "SystemVarsEnum_4", "fi-bcm-common"));

    private final String id;

    private final String number;

    private final MultiLangEnumBridge bridge;

    SystemVarsEnum(String id, String number, MultiLangEnumBridge bridge) {
        this.id = id;
        this.number = number;
        this.bridge = bridge;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** Whether the member number is that of a dimension variable (one that stands for a member). */
    public static boolean isDimVars(String number) {
        // PR_NONE is not counted, so "PRNone" gives false, as does null. Matching is exact and
        // case-sensitive.
        return CURRENT.number.equals(number) || RELATE_ENTITY.number.equals(number)
                || MC_INV_UNIT.number.equals(number) || MC_SUB_UNIT.number.equals(number);
    }

    /** Whether the member number is that of a dimension variable. */
    public static boolean isDimVarsByNumber(String number) {
        // Gives the same answer as isDimVars for every input.
        return isDimVars(number);
    }

    /**
     * The numbers of the variables an investment rule may use for an organisation: the investing
     * and the invested unit, and the related organisation as well when asked.
     */
    public static List<String> getInvDimVars(boolean withRelateEntity) {
        // A capacity of 3 covers the longest result. With withRelateEntity true the list is
        // [MCInvUnit, MCSubUnit, RelateEntity]; otherwise it holds the first two only. Each call
        // returns a new list.
        List<String> numbers = new ArrayList<>(3);
        numbers.add(MC_INV_UNIT.number);
        numbers.add(MC_SUB_UNIT.number);
        if (withRelateEntity) {
            numbers.add(RELATE_ENTITY.number);
        }
        return numbers;
    }
}
