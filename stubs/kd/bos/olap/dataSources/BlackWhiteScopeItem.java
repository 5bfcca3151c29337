/*
 * Stand-in for the OLAP server's data scope item (kd.bos.olap): a named black or white list scope of a cube.
 */
package kd.bos.olap.dataSources;

public class BlackWhiteScopeItem extends MetadataItem {

    public BlackWhiteScopeItem(String name) {
        super(name);
    }
}
