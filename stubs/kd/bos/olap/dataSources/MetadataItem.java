/*
 * Stand-in for the OLAP server's metadata item base (kd.bos.olap): one named thing a metadata command creates, alters or drops.
 */
package kd.bos.olap.dataSources;

public abstract class MetadataItem {

    private String name;

    protected MetadataItem() {
    }

    protected MetadataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
