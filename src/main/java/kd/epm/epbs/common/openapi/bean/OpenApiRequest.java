package kd.epm.epbs.common.openapi.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The body of a call to one of the module's open APIs: its parameters by name.
 */
public class OpenApiRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> customMap = new HashMap<>();

    public OpenApiRequest() {
    }

    public OpenApiRequest(Map<String, Object> customMap) {
        this.customMap = customMap;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void setCustomMap(Map<String, Object> customMap) {
        this.customMap = customMap;
    }
}
