/*
 * Mutable bean that describes one calculated field. Every property is a String that stays null
 * until set, and the setters store values without checks or conversion. CalcNodeConfig holds these
 * beans in its calcFields list.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * A calculated field: its number, name, result type and formula script, with the model it is
 * evaluated in.
 */
public class CalcField {
    private String id;
    private String number;
    private String name;
    private String dataType;
    /**
     * Stored as given; nothing here parses or checks the formula.
     */
    private String script;
    private String modelId;
    /**
     * Held separately from modelId; nothing here relates the two.
     */
    private String bizModelId;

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

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }
}
