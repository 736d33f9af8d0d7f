/*
 * Describes a cube-service read. The config and params maps and the layout are handed to OlapInput
 * unchanged when the job input is built.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.epbs.business.dataengine.computing.inputs.OlapInput;

/**
 * Cube rows read from a cube service named by the link config (cloud, appid, service, method, optional dimapi and
 * dim); the other params are passed to that service.
 */
public class OlapInputNode extends InputNode {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> config;
    /**
     * Starts as an empty map, so it is null only if setParams is given null.
     */
    private Map<String, Object> params = new HashMap<>(4);

    @Override
    public Input buildAlgoInput() {
        return new OlapInput(config, params, rowMeta);
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public void setConfig(Map<String, Object> config) {
        this.config = config;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
