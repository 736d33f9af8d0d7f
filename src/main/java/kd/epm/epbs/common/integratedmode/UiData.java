/*
 * Holds the designer's saved model: its id, number, name and table name, the ids of the model,
 * domain and business model it is bound to, its app, and the flow as lists of nodes and edges.
 * mode says whether the flow is converted into a query or a save. The flow lists start empty, and
 * their setters turn null into a new empty list, so getFlowNodes and getFlowEdges never return
 * null. Every other value stays null until set.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * The designer's saved model: identity, the model it is bound to, and the flow (nodes and edges).
 */
public class UiData {
    private String id;
    private String number;
    private String name;
    private String tableName;
    private String modelId;
    private String domainId;
    private String bizModelId;
    private String app;
    /**
     * Null until set; see UiDataModeEnum for the two choices, QUERY and SAVE.
     */
    private UiDataModeEnum mode;
    /**
     * Long rather than long, so an unset rule reads as null instead of 0.
     */
    private Long ruleId;
    /**
     * An ArrayList with capacity 0 allocates storage only when its first element is added.
     */
    private List<FlowNodeSerialize> flowNodes = new ArrayList<>(0);
    private List<FlowEdge> flowEdges = new ArrayList<>(0);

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

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public UiDataModeEnum getMode() {
        return mode;
    }

    public void setMode(UiDataModeEnum mode) {
        this.mode = mode;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public List<FlowNodeSerialize> getFlowNodes() {
        return flowNodes;
    }

    public void setFlowNodes(List<FlowNodeSerialize> flowNodes) {
        this.flowNodes = flowNodes == null ? new ArrayList<>(0) : flowNodes;
    }

    public List<FlowEdge> getFlowEdges() {
        return flowEdges;
    }

    public void setFlowEdges(List<FlowEdge> flowEdges) {
        this.flowEdges = flowEdges == null ? new ArrayList<>(0) : flowEdges;
    }
}
