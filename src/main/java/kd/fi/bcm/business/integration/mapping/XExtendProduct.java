package kd.fi.bcm.business.integration.mapping;

public class XExtendProduct {
}
