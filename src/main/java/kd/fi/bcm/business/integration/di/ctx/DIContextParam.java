/*
 * Holds the string keys under which DI runs share custom parameters; it has no instances and no
 * state.
 */
package kd.fi.bcm.business.integration.di.ctx;

/**
 * Keys of the DI integration custom parameters shared by the dispatcher, services and outputs.
 */
public final class DIContextParam {

    /**
     * How a run processes its rows: 1 streams, 2 (default) works in memory, other values choose by
     * the row count.
     */
    public static final String FIRST_TYPE = "firstType";

    /**
     * Set when the target data was already cleared for this run, so the output clears nothing.
     */
    public static final String NOT_NEED_CLEARDATA = "notNeedClearData";

    /**
     * The caller's service parameter, handed on to the import service.
     */
    public static final String SERVICE_PARAM = "serviceParam";

    /**
     * Private constructor; the class only carries constants.
     */
    private DIContextParam() {
    }
}
