package kd.fi.bcm.business.integration.di.provider;

/**
 * Import of a data-integration (ISC) source: the scheme's service flow fills the import table.
 */
public class DIImportDataService extends AbstractServiceFlowImportDataService {
}
