package kd.fi.bcm.business.integration.mapping;

public class NGACC_C2NGMappingProperty {
}
