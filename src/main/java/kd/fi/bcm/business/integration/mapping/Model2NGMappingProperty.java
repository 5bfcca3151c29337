package kd.fi.bcm.business.integration.mapping;

public class Model2NGMappingProperty {
}
