package kd.fi.bcm.business.check.model;

public class CheckRecord {
    public class Entry {
    }
}
