package kd.fi.bcm.business.integration.di.provider;

/**
 * Import of a consolidation-model source into extended data: the scheme's service flow fills the import table.
 */
public class DIBcmExtImportDataService extends AbstractServiceFlowImportDataService {
}
