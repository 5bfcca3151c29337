package kd.fi.bcm.business.integration.di.provider;

public interface IDIImportDataService {
}
