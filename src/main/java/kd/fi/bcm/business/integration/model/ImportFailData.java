package kd.fi.bcm.business.integration.model;

public class ImportFailData {
}
