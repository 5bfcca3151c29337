/*
 * Stand-in for the checks that the data-integration SPI of the platform's EPM base module
 * (kd.epm.epbs) asks an application to run on data before it is written.
 */
package kd.epm.epbs.business.di.spi;

public enum CheckListEnum {
    OrgWritePermission(1),
    PeriodOpen(2),
    MergeECFlowstatus(3),
    EntVersion(4),
    ConInput(5),
    Conversion(6),
    DataLock(7);

    private final int value;

    CheckListEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
