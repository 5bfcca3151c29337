package kd.fi.bcm.business.integration.model;

import kd.fi.bcm.common.Pair;

/**
 * Context of an integration-center query: the source system it reads.
 */
public interface IIntegrationContext {

    /**
     * The source system (id, number).
     */
    Pair<Long, String> getSrcsys();
}
