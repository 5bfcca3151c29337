package kd.fi.bcm.business.integration.mapping;

public class XExtend2NGMappingProperty {
}
