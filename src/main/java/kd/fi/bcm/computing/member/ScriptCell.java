/*
 * Wraps the members key of one cell; ScriptCellSet's index map tells which key position holds
 * which dimension.
 */
package kd.fi.bcm.computing.member;

import kd.bos.olap.common.MembersKey;

/**
 * One cell of a cell set read by a rule, by its members (in the order of the selected
 * dimensions).
 */
public class ScriptCell {

    private final MembersKey membersKey;
    public ScriptCell(MembersKey membersKey) {
        this.membersKey = membersKey;
    }

    public MembersKey getMembersKey() {
        return membersKey;
    }
}
