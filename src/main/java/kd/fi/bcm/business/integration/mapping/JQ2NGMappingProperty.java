package kd.fi.bcm.business.integration.mapping;

public class JQ2NGMappingProperty {
}
