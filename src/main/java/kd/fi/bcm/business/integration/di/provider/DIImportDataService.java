package kd.fi.bcm.business.integration.di.provider;

public class DIImportDataService {
}
