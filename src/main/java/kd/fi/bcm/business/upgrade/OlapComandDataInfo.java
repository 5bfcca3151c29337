package kd.fi.bcm.business.upgrade;

/**
 * 升级时要对 OLAP 执行的一条命令及其所在的立方体
 */
public class OlapComandDataInfo {

    private final String cubeNumber;

    private final String command;

    public OlapComandDataInfo(String cubeNumber, String command) {
        this.cubeNumber = cubeNumber;
        this.command = command;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public String getCommand() {
        return command;
    }
}
