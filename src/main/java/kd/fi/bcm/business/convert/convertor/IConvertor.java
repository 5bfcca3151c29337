/*
 * Declares the three-phase lifecycle of every conversion step: beforeConvert, then doConvert, then
 * afterConvert, which also returns strings.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.Set;

/** One step of a conversion: prepares, converts, then finishes once all steps have converted. */
public interface IConvertor {

    void beforeConvert();

    /** Converts; returns the messages of what could not be converted. */
    Set<String> doConvert();

    Set<String> afterConvert();
}
