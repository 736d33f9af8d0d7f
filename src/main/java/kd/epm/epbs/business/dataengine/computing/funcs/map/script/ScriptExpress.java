/*
 * Holds a script function expression together with two string identifiers, a business model ID and
 * a model ID, each read and written through a plain getter and setter pair.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * 脚本函数信息
 */
public class ScriptExpress extends FuncExpress {

    /**
     * 业务模型ID
     */
    private String bizModelId;

    /**
     * 模型ID
     */
    private String modelId;

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }
}
