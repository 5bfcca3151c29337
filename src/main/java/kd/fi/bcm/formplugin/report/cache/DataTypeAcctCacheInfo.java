package kd.fi.bcm.formplugin.report.cache;

public class DataTypeAcctCacheInfo {
}
