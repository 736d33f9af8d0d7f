// Stand-in for the host's item of entity metadata (a field or an entity): id, key and the settings made on it.
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EntityItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    /** Settings made through the setters, by name, as the client would receive them. */
    protected final Map<String, Object> settings = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
