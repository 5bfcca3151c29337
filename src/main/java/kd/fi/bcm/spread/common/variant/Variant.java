package kd.fi.bcm.spread.common.variant;

public class Variant {
}
