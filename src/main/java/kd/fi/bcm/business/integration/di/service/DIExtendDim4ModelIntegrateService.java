package kd.fi.bcm.business.integration.di.service;

public class DIExtendDim4ModelIntegrateService {
}
