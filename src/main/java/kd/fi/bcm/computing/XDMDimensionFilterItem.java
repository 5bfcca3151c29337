package kd.fi.bcm.computing;

public class XDMDimensionFilterItem {
}
