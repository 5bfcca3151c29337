/*
 * Single-method callback that adds scopes to the AggScriptBuilder it receives and returns nothing.
 */
package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.script.AggScriptBuilder;

/**
 * Adds the dimension scopes special to a run (currency, entity...) to the aggregation script.
 */
@FunctionalInterface
public interface IAggSpecialScopeAdd {

    void accept(AggScriptBuilder builder);
}
