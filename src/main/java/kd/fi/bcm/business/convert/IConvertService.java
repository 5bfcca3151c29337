package kd.fi.bcm.business.convert;

import java.util.Set;

/** A currency conversion of one org, scenario, year and period into one currency. */
public interface IConvertService {

    /** Runs the conversion; returns the messages of what could not be converted. */
    Set<String> convert();
}
