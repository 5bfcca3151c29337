package kd.fi.bcm.spread.common.util.exception;

public class MDQueryException extends RuntimeException {
}
