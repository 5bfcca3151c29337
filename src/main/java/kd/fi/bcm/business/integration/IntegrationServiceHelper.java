package kd.fi.bcm.business.integration;

public class IntegrationServiceHelper {
}
