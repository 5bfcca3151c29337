package kd.fi.bcm.business.upgrade;

/**
 * 升级时要对 OLAP 执行的一条命令及其所在的立方体
 */
public class OlapComandDataInfo {
}
