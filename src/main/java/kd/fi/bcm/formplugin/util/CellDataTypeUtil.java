package kd.fi.bcm.formplugin.util;

public class CellDataTypeUtil {
}
