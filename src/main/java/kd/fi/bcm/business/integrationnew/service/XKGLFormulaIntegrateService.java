/*
 * Adds nothing of its own: the constructor only passes the context up, so all fetching and
 * matching is GLFormulaIntegrateService's.
 */
package kd.fi.bcm.business.integrationnew.service;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;

/**
 * The general-ledger formula service of the KGACC source: the same formula fetching and matching
 * as GLFormulaIntegrateService, registered for that source by XKACC2NGMappingProperty.
 */
public class XKGLFormulaIntegrateService extends GLFormulaIntegrateService {

    public XKGLFormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }
}
