/*
 * Mutable bean for one saved flow node. type says which kind of node it is, and of the seven
 * config fields only the one that matches type is meant to be set. The setters do not enforce
 * this, so readers should pick the config from type and expect the others to be null. Each config
 * object keeps its own lists non-null, but the config fields themselves stay null until set.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.Map;

/**
 * A node of a saved flow. Exactly the config of its type is set (table, filter, join, fieldSelect,
 * group, calc or writeTarget). aliasNumber names the node's output in the converted job; memo holds
 * the model ids and flags of a data-structure table ("modelId", "bizModelId", "isExt", "isMddx").
 */
public class FlowNodeSerialize {
    private String id;
    /**
     * Chooses the config to read: Table goes with table, Filter with filter, and so on through
     * WriteTarget with writeTarget.
     */
    private FlowNodeTypeEnum type;
    private String name;
    private String number;
    private String aliasNumber;
    private String modelType;
    private String fromModelId;
    /**
     * Values are untyped Objects, so readers must cast them; the map is null until set.
     */
    private Map<String, Object> memo;
    /**
     * String-to-string map, kept by reference and null until set; nothing here applies it.
     */
    private Map<String, String> fieldRenames;
    private TableNodeConfig table;
    private FilterNodeConfig filter;
    private JoinNodeConfig join;
    private FieldSelectNodeConfig fieldSelect;
    private GroupNodeConfig group;
    private CalcNodeConfig calc;
    private WriteTargetNodeConfig writeTarget;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public FlowNodeTypeEnum getType() {
        return type;
    }

    public void setType(FlowNodeTypeEnum type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAliasNumber() {
        return aliasNumber;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getFromModelId() {
        return fromModelId;
    }

    public void setFromModelId(String fromModelId) {
        this.fromModelId = fromModelId;
    }

    public Map<String, Object> getMemo() {
        return memo;
    }

    public void setMemo(Map<String, Object> memo) {
        this.memo = memo;
    }

    public Map<String, String> getFieldRenames() {
        return fieldRenames;
    }

    public void setFieldRenames(Map<String, String> fieldRenames) {
        this.fieldRenames = fieldRenames;
    }

    public TableNodeConfig getTable() {
        return table;
    }

    public void setTable(TableNodeConfig table) {
        this.table = table;
    }

    public FilterNodeConfig getFilter() {
        return filter;
    }

    public void setFilter(FilterNodeConfig filter) {
        this.filter = filter;
    }

    public JoinNodeConfig getJoin() {
        return join;
    }

    public void setJoin(JoinNodeConfig join) {
        this.join = join;
    }

    public FieldSelectNodeConfig getFieldSelect() {
        return fieldSelect;
    }

    public void setFieldSelect(FieldSelectNodeConfig fieldSelect) {
        this.fieldSelect = fieldSelect;
    }

    public GroupNodeConfig getGroup() {
        return group;
    }

    public void setGroup(GroupNodeConfig group) {
        this.group = group;
    }

    public CalcNodeConfig getCalc() {
        return calc;
    }

    public void setCalc(CalcNodeConfig calc) {
        this.calc = calc;
    }

    public WriteTargetNodeConfig getWriteTarget() {
        return writeTarget;
    }

    public void setWriteTarget(WriteTargetNodeConfig writeTarget) {
        this.writeTarget = writeTarget;
    }
}
