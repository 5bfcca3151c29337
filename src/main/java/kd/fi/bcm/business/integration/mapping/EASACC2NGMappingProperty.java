package kd.fi.bcm.business.integration.mapping;

public class EASACC2NGMappingProperty {
}
