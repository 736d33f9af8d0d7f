/*
 * Describes one field as it moves through the flow: its number and display name, its data type,
 * the table alias it comes from and the node that produced it. Flags mark whether the field is
 * checked for output, required, a metric, must be input or dynamically calculated, and memo
 * carries extra key-value data. checked and required start as FALSE and their getters turn null
 * into false. mustInput has no default and may read as null.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.Map;

/**
 * A field as the flow carries it: number, display name, data type and the table (alias) it comes from.
 */
public class TableField {
    private String id;
    private String number;
    private String name;
    private String dataType;
    private String fromTable;
    private Boolean checked = Boolean.FALSE;
    private Boolean required = Boolean.FALSE;
    private String nodeId;
    private String nodeName;
    private String description;
    private String rename;
    /**
     * Integer rather than int, so an unset length reads as null instead of 0.
     */
    private Integer length;
    /**
     * Primitive flags, so metric and dynamicCal are false until set.
     */
    private boolean metric;
    private Boolean mustInput;
    private boolean dynamicCal;
    /**
     * Null until setMemo is called; callers must check before reading entries.
     */
    private Map<String, Object> memo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFromTable() {
        return fromTable;
    }

    public void setFromTable(String fromTable) {
        this.fromTable = fromTable;
    }

    /** Never null: an absent value reads as unchecked. */
    public Boolean getChecked() {
        return Boolean.TRUE.equals(checked);
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    /**
     * Same rule as getChecked: after setRequired(null) this still answers false, never null.
     */
    public Boolean getRequired() {
        return Boolean.TRUE.equals(required);
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRename() {
        return rename;
    }

    public void setRename(String rename) {
        this.rename = rename;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    /**
     * Unlike getChecked and getRequired, this returns the stored value as is, so it is null until
     * setMustInput is called.
     */
    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isDynamicCal() {
        return dynamicCal;
    }

    public void setDynamicCal(boolean dynamicCal) {
        this.dynamicCal = dynamicCal;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }
}
