// Stand-in for the host's form metadata: its layout items, name and entity metadata id.
package kd.bos.metadata.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String key;
    private final LocaleString name;
    private final String entityId;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private String bizappId;
    private String parentId;
    private String modelType;
    private String bizunitId;

    public FormMetadata(String id, String key, LocaleString name, String entityId) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.entityId = entityId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getBizunitId() {
        return bizunitId;
    }

    public void setBizunitId(String bizunitId) {
        this.bizunitId = bizunitId;
    }

    /** Items are found by scanning the list here, so there is no index to rebuild. */
    public void createIndex(boolean rebuild) {
    }
}
