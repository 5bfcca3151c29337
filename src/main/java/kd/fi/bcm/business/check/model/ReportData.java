package kd.fi.bcm.business.check.model;

public class ReportData {
}
