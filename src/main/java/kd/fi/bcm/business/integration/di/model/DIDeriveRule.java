package kd.fi.bcm.business.integration.di.model;

public class DIDeriveRule {
}
