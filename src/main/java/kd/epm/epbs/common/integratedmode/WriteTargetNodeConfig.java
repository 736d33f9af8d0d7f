/*
 * Holds a write-target node's settings: the model and business model written, the write mode,
 * whether data is cleared first and over what scope, fixed parameters and the target fields. Model
 * ids are held as Object, so callers must convert them to the id type they need. clearScopeJson
 * keeps the clear scope as JSON text, and nothing here parses it. targetFields starts empty; the
 * other values stay null or false until set.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

/**
 * A write-target node: the target business model, how it is written and cleared, and its fields.
 * executeParam maps a field number to a fixed (id, value) pair that overrides the field's source.
 */
public class WriteTargetNodeConfig {
    private Object modelId;
    private Object targetBizModelId;
    /**
     * The write mode as plain text; null until set.
     */
    private String targetWrittenMode;
    private String clearScopeJson;
    /**
     * Primitive, so clearing stays off until setClearBeforeWrite(true) is called.
     */
    private boolean clearBeforeWrite;
    /**
     * Keyed by field number; null until set, so callers must check the map before looking up a
     * field.
     */
    private Map<String, Pair<Long, String>> executeParam;
    private List<WriteTargetField> targetFields = new ArrayList<>(0);

    public Object getModelId() {
        return modelId;
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId;
    }

    public Object getTargetBizModelId() {
        return targetBizModelId;
    }

    public void setTargetBizModelId(Object targetBizModelId) {
        this.targetBizModelId = targetBizModelId;
    }

    public String getTargetWrittenMode() {
        return targetWrittenMode;
    }

    public void setTargetWrittenMode(String targetWrittenMode) {
        this.targetWrittenMode = targetWrittenMode;
    }

    public String getClearScopeJson() {
        return clearScopeJson;
    }

    public void setClearScopeJson(String clearScopeJson) {
        this.clearScopeJson = clearScopeJson;
    }

    public boolean isClearBeforeWrite() {
        return clearBeforeWrite;
    }

    public void setClearBeforeWrite(boolean clearBeforeWrite) {
        this.clearBeforeWrite = clearBeforeWrite;
    }

    public Map<String, Pair<Long, String>> getExecuteParam() {
        return executeParam;
    }

    public void setExecuteParam(Map<String, Pair<Long, String>> executeParam) {
        this.executeParam = executeParam;
    }

    public List<WriteTargetField> getTargetFields() {
        return targetFields;
    }

    public void setTargetFields(List<WriteTargetField> targetFields) {
        this.targetFields = targetFields;
    }
}
