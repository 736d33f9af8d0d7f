/*
 * Holds the params map of a cube input, stored and returned as the same object. Unlike the
 * streaming input, it sets no number or type of its own, so it keeps whatever the parent gives.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

/**
 * Input read from a cube service; params holds the link config under "config".
 */
public class OlapInputSourceEntity extends InputSourceEntity {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
