package kd.fi.bcm.business.integration.di.provider;

/**
 * Import of a consolidation-model source: the scheme's service flow fills the import table.
 */
public class DIBcmImportDataService extends AbstractServiceFlowImportDataService {
}
