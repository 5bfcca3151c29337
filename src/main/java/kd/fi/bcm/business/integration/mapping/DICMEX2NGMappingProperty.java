package kd.fi.bcm.business.integration.mapping;

public class DICMEX2NGMappingProperty {
}
