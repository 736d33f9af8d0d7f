// Stand-in for the host's OLAP metadata command: create/alter/drop/repair a cube, measure, dimension, members, partitions or shield rules.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

public class MetadataCommandInfo extends CommandInfo {

    private CommandTypes action;
    private MetadataTypes metadataType;
    private String name;
    private String ownerUniqueName;
    private final PropertyBag properties = new PropertyBag();
    private final List<MetadataItem> items = new ArrayList<>();
    private final List<String> partitions = new ArrayList<>();
    private OlapDataTypes dataType;
    private String defaultMemberName;
    private boolean allowNull;
    private String measureAggShieldRule;
    private boolean supportSimpleMember;
    private boolean simpleMemberCaseSensitive;
    private boolean autoCreateSimpleMember;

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

    /** "cube" for cube-level objects, "cube.dimension" for members. */
    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public List<MetadataItem> getItems() {
        return items;
    }

    public void addPartitions(String... names) {
        partitions.addAll(Arrays.asList(names));
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public OlapDataTypes getDataType() {
        return dataType;
    }

    public void setDataType(OlapDataTypes dataType) {
        this.dataType = dataType;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public void setMeasureAggShieldRule(String measureAggShieldRule) {
        this.measureAggShieldRule = measureAggShieldRule;
    }

    public void setSupportSimpleMember(boolean supportSimpleMember) {
        this.supportSimpleMember = supportSimpleMember;
    }

    public void setSimpleMemberCaseSensitive(boolean simpleMemberCaseSensitive) {
        this.simpleMemberCaseSensitive = simpleMemberCaseSensitive;
    }

    /** Members of such a dimension are created on first write. */
    public boolean isAutoCreateSimpleMember() {
        return supportSimpleMember && autoCreateSimpleMember;
    }

    public void setAutoCreateSimpleMember(boolean autoCreateSimpleMember) {
        this.autoCreateSimpleMember = autoCreateSimpleMember;
    }

    @Override
    public String toString() {
        return action + " " + metadataType + " " + (ownerUniqueName == null ? "" : ownerUniqueName + "/") + name;
    }
}
