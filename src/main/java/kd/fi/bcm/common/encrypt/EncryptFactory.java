/*
 * Only the exact name Encrypt_Five is known, and it gives a new instance on each call; any other
 * name, null included, throws IllegalArgumentException.
 */
package kd.fi.bcm.common.encrypt;

/**
 * The encodings by name.
 */
public class EncryptFactory {

    private EncryptFactory() {
    }

    public static Encrypt getInstance(String name) {
        if ("Encrypt_Five".equals(name)) {
            return new Encrypt_Five();
        }
        throw new IllegalArgumentException("no encoding " + name);
    }
}
