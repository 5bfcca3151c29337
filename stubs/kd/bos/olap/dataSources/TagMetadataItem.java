/*
 * Stand-in for the OLAP server's tag item (kd.bos.olap): a tag of a dimension and the members that carry it.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class TagMetadataItem extends MetadataItem {

    private List<String> members = new ArrayList<>();

    public TagMetadataItem(String tag) {
        super(tag);
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }
}
