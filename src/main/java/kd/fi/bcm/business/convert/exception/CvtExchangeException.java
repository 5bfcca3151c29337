/*
 * Business exception raised with a message when a conversion lacks a needed exchange rate; it has
 * no fields of its own.
 */
package kd.fi.bcm.business.convert.exception;

import kd.bos.exception.KDBizException;

/** A conversion that cannot find the exchange rate it needs. */
public class CvtExchangeException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public CvtExchangeException(String message) {
        super(message);
    }
}
