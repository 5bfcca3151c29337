/*
 * Codes are single chars, so a stored type must be compared as a char, not a String.
 */
package kd.fi.bcm.common.enums;

/**
 * The kind of a data collection log line, with the code stored in its type field.
 */
public enum DataCollectLogEnum {

    ERROR('1'),
    TIP('2');

    public final char index;

    DataCollectLogEnum(char index) {
        this.index = index;
    }
}
