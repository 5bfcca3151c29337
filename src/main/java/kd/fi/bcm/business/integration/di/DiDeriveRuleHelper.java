package kd.fi.bcm.business.integration.di;

public class DiDeriveRuleHelper {
}
