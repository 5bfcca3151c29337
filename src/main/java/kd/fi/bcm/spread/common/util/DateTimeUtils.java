package kd.fi.bcm.spread.common.util;

public class DateTimeUtils {
}
