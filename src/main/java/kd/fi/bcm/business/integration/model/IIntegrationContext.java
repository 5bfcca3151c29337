package kd.fi.bcm.business.integration.model;

public interface IIntegrationContext {
}
