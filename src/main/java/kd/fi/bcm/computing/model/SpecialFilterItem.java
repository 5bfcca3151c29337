package kd.fi.bcm.computing.model;

public class SpecialFilterItem {
}
