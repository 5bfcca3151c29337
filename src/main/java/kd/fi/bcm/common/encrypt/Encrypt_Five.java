/*
 * Any text maps to 32 lowercase hex characters, and the same text always maps to the same code.
 */
package kd.fi.bcm.common.encrypt;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Encodes a text as its MD5 digest in hex (32 characters).
 */
public class Encrypt_Five implements Encrypt {

    @Override
    public String ecode(String text) {
        return DigestUtils.md5Hex(text);
    }
}
