package kd.fi.bcm.computing.util;

public class BatchProcessHelper {
}
