/*
 * Holds the immutable pair of a target dimension number and the member a mapping row writes for
 * it.
 */
package kd.fi.bcm.business.integration.di.ctx;

/**
 * The target member a DI mapping row writes for one target dimension ("*" takes the source value).
 */
public class DIMappedRowTar {

    private final String key;
    private final String value;

    public DIMappedRowTar(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
