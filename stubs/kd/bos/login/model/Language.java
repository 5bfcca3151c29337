/*
 * Stand-in for the platform's language of a tenant: its number, e.g. zh_CN.
 */
package kd.bos.login.model;

import java.io.Serializable;

public class Language implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    public Language(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
