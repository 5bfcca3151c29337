package kd.fi.bcm.common.util;

/**
 * Marks an object that is GZIP-compressed when ObjectSerialUtil serializes it (large objects kept
 * in caches).
 */
public interface ISupportGZip {
}
