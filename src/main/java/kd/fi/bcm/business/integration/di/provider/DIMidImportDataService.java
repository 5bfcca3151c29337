package kd.fi.bcm.business.integration.di.provider;

/**
 * Import of a middle-library source: the scheme's service flow fills the import table.
 */
public class DIMidImportDataService extends AbstractServiceFlowImportDataService {
}
