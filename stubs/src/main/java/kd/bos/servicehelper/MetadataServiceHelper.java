// Stand-in for the host's metadata service: the entity type of an entity number, from the in-memory store.
package kd.bos.servicehelper;

import host.EntityStore;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return EntityStore.get().type(entity);
    }
}
