/*
 * Builds the params of a cube input from a link config alone.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Param of a cube input: the inner params map, holding the link config under "config".
 */
public class OlapInputSourceEntityParam extends InputSourceParamEntity {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    public OlapInputSourceEntityParam(Map<String, Object> config) {
        // A new two-slot map is made for each instance, so entries added through getParams land in
        // this map and not in anything the caller passed. The config itself is stored as given.
        this.params = new HashMap<>(2);
        this.params.put("config", config);
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
