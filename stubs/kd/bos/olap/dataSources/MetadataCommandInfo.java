/*
 * Stand-in for the OLAP server's metadata command (kd.bos.olap): creates, alters, drops or repairs a cube, dimension, measure, member or rule.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

public class MetadataCommandInfo extends CommandInfo {

    private CommandTypes action;
    private MetadataTypes metadataType;
    private String name;
    private String newName;
    private String ownerUniqueName;
    private final List<MetadataItem> items = new ArrayList<>();
    private boolean dimensionContinuousData;
    private boolean allowNull = true;
    private String defaultMemberName;
    private OlapDataTypes dataType;
    private String memberAggShieldRule;
    private String tagDefinitions;
    private final List<String> partitions = new ArrayList<>();

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    /** "cube", "cube.dimension" or "cube.dimension@member", by the metadata type. */
    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    public boolean isDimensionContinuousData() {
        return dimensionContinuousData;
    }

    public void setDimensionContinuousData(boolean dimensionContinuousData) {
        this.dimensionContinuousData = dimensionContinuousData;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public OlapDataTypes getDataType() {
        return dataType;
    }

    public void setDataType(OlapDataTypes dataType) {
        this.dataType = dataType;
    }

    public String getMemberAggShieldRule() {
        return memberAggShieldRule;
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
        this.memberAggShieldRule = memberAggShieldRule;
    }

    public String getTagDefinitions() {
        return tagDefinitions;
    }

    /** Comma-separated tag names of the dimension. */
    public void setTagDefinitions(String tagDefinitions) {
        this.tagDefinitions = tagDefinitions;
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public void addPartitions(String[] dimensions) {
        partitions.addAll(Arrays.asList(dimensions));
    }

    @Override
    public String toString() {
        return action + " " + metadataType + " " + (ownerUniqueName == null ? "" : ownerUniqueName + ":")
                + (name == null ? "" : name) + (newName == null ? "" : "->" + newName)
                + (items.isEmpty() ? "" : " " + items) + " " + getProperties();
    }
}
