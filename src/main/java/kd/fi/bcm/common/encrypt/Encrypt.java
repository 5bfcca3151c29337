/*
 * A single encoding, called through ecode; EncryptFactory picks the implementation by name.
 */
package kd.fi.bcm.common.encrypt;

/**
 * Encodes texts, e.g. long keys into short fixed ones.
 */
public interface Encrypt {

    String ecode(String text);
}
