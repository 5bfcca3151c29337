/*
 * Holds shared static values: the database routes of this application and of the EPM base, common
 * BigDecimal constants and the fixed creation time written on preset data.
 */
package kd.fi.bcm.common;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.db.DBRoute;

/**
 * Database routes and common values.
 */
public class BCMConstant {

    /** The database of this application. */
    public static final DBRoute DBROUTE = DBRoute.of("bcm");
    /** The database of the EPM base application (its models and parameters). */
    public static final DBRoute EPM = DBRoute.of("epm");

    public static final BigDecimal Zero = BigDecimal.ZERO;
    public static final BigDecimal One = BigDecimal.ONE;
    /**
     * Made with valueOf from a whole number, so it has scale 0 like ZERO and ONE.
     */
    public static final BigDecimal Hundred = BigDecimal.valueOf(100);

    /** The creation time written on preset data: 2018-01-01 00:00:00 UTC. */
    public static final Date PRESET_CREATE_TIME = new Date(1514764800000L);

    private BCMConstant() {
    }
}
