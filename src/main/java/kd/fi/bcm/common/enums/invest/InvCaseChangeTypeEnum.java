/*
 * Gives every change type of an investment change case the code kept in its changetype field. The
 * five business changes borrow their codes from OrgBizChangeTypeEnum, so they always equal that
 * enum's values, while the two parent moves have codes of their own.
 */
package kd.fi.bcm.common.enums.invest;

import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * The change types of an investment change case, with the code stored in its changetype field.
 * The two parent controls move an organisation under a new parent or away from its old one; the
 * others are the business changes of an organisation.
 */
public enum InvCaseChangeTypeEnum {

    DEALPARENT("dealParent"),
    NEWPARENT("newParent"),
    NEWADD(OrgBizChangeTypeEnum.newAdd.getValue()),
    MERGERNEWLYADDED(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue()),
    SAMECONTROLNEWLYADDED(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue()),
    SAMECONTROLDISPOSAL(OrgBizChangeTypeEnum.sameControlDisposal.getValue()),
    LIQUIDATIONDISPOSAL(OrgBizChangeTypeEnum.liquidationDisposal.getValue());

    private final String index;

    InvCaseChangeTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** The change type with this code, or null. */
    public static InvCaseChangeTypeEnum getByChangeType(String index) {
        for (InvCaseChangeTypeEnum e : values()) {
            // Calls equals on the entry's code, so a null argument is allowed and returns null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
