/*
 * A serializable bean handed to the function objects. FunctionFactory fills it from JSON, and
 * FilterExpress and JoinExpress extend it with their own settings. All fields start null, params
 * and envs included, so readers must check them before iterating; envToMap already tolerates a
 * null envs.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

/**
 * The expression of a function: its name, the output alias, the expression text, the parameters and the job's
 * environment variables.
 */
public class FuncExpress implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String express;
    /**
     * The arrays are stored and returned as given, not copied, so changing a returned array
     * changes this express.
     */
    private FuncParam[] params;
    private FuncEnv[] envs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }

    public FuncParam[] getParams() {
        return params;
    }

    public void setParams(FuncParam[] params) {
        this.params = params;
    }

    public FuncEnv[] getEnvs() {
        return envs;
    }

    public void setEnvs(FuncEnv[] envs) {
        this.envs = envs;
    }
}
