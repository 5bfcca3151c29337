/*
 * Declares one import step. AbstractServiceFlowImportDataService implements it through the
 * scheme's service flow, and DIIntegrationService calls it before matching when it runs
 * everything.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.util.Map;

/**
 * Imports the source data of one DI execution (scheme, model, scenario, year, period, currency,
 * org) into the scheme's import table. The result holds "success", "msg" (the filter and spent
 * time text) and the counts.
 */
public interface IDIImportDataService {

    Map<String, Object> importData(long schemeId, Long executeId, Long modelId, long scenarioId, Long yearId, Long periodId,
            Long currencyId, Long orgId, Map<String, Object> otherParam);
}
