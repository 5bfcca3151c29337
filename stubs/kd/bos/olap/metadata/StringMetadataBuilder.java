/*
 * Stand-in for the OLAP server's cell-set key builder (kd.bos.olap): the cell set it builds keys
 * its cells by member names.
 */
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}
