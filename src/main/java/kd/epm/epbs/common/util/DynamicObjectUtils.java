package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers for the host's dynamic objects.
 */
public class DynamicObjectUtils {

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /**
     * Drops the host's cached rows of the entity so the next load from the cache reads them again. The
     * stand-in host loads from its store directly, so there is nothing kept to drop.
     */
    public static void clearEntityCache(String entity) {
    }
}
