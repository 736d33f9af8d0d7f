/*
 * Copies property values between DynamicObjects by name, following the properties of src's entity
 * type. The id is never copied, so target keeps its own identity while taking every other allowed
 * value from src.
 */
package kd.epm.epbs.business.permission.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copies between dynamic objects.
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /** Copies every property of src's type to target but the ignored ones and the id. */
    public static void copy(DynamicObject src, DynamicObject target, Set<String> ignoreKeys) {
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            String name = p.getName();
            // ignoreKeys must not be null, because it is queried for every property name.
            if (!"id".equals(name) && !ignoreKeys.contains(name)) {
                target.set(name, src.get(name));
            }
        }
    }
}
