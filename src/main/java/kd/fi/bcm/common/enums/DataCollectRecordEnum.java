/*
 * Codes run '0' to '3' as single chars in declaration order; no lookup from a code is provided.
 */
package kd.fi.bcm.common.enums;

/**
 * The state of a data collection record, with the code stored in its collectstatus field.
 */
public enum DataCollectRecordEnum {

    READY('0'),
    EXCUTING('1'),
    EXECUTED('2'),
    BREAK('3');

    public final char index;

    DataCollectRecordEnum(char index) {
        this.index = index;
    }
}
