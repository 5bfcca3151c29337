package kd.fi.bcm.common.util;

/**
 * The batch and background runs of kd.fi.bcm.computing.util.BatchProcessHelper, under the name
 * that the common utilities give it.
 */
public class BatchProcessHelper extends kd.fi.bcm.computing.util.BatchProcessHelper {
}
