package kd.fi.bcm.business.integration.di.ctx;

public class DIMappedBuilder {
}
