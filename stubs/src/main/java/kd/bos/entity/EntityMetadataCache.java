// Stand-in for the host's entity metadata cache: entity types from the in-memory store.
package kd.bos.entity;

import host.EntityStore;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return EntityStore.get().type(entity);
    }
}
