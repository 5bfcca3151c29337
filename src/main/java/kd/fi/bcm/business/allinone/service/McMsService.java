/*
 * Offers two entry points. Each decodes an execution context from JSON text and runs either the
 * calculation service or the conversion service on it. Every call builds a fresh service object,
 * so no state carries over between calls.
 */
package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.mc.McCalculateExecuteService;
import kd.fi.bcm.business.allinone.service.mc.McConvertExecuteService;

/**
 * The calculation node's calculation and conversion service (fi/bcm_calcnode McMsService).
 */
public class McMsService {

    /** Runs the calculation of the context (its JSON). */
    public void executeCalculate(String ctx) {
        new McCalculateExecuteService().executeService(ExecuteContext.cast2Self(ctx));
    }

    /** Runs the conversion of the context (its JSON). */
    public void executeConvert(String ctx) {
        new McConvertExecuteService().executeService(ExecuteContext.cast2Self(ctx));
    }
}
