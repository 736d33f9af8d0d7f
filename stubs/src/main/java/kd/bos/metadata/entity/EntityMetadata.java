// Stand-in for the host's entity metadata of a form: its items (entities and fields).
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class EntityMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String key;
    private final LocaleString name;
    private final List<EntityItem> items = new ArrayList<>();

    public EntityMetadata(String id, String key, LocaleString name) {
        this.id = id;
        this.key = key;
        this.name = name;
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

    public List<EntityItem> getItems() {
        return items;
    }

    /** Items are found by scanning the list here, so there is no index to rebuild. */
    public void createIndex(boolean rebuild) {
    }
}
