/*
 * Names the operations a data integration run can be started for, each carrying a lower-case
 * number such as "executeall". getNumber and toString both return that number.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * The operation a data integration run was started for, by its operation number.
 */
public enum DIOperationEnum {

    OpImport("import"),
    OpConvert("convert"),
    OpExport("export"),
    OpExecuteAll("executeall");

    private final String number;

    DIOperationEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The number: the run's records compare the operation's text with it. */
    @Override
    public String toString() {
        return number;
    }
}
