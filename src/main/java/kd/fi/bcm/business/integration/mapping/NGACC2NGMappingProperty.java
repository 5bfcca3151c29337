package kd.fi.bcm.business.integration.mapping;

public class NGACC2NGMappingProperty {
}
