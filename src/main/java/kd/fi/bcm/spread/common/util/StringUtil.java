package kd.fi.bcm.spread.common.util;

public class StringUtil {
}
