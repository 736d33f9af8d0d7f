/*
 * Holds the shared prefix string that marks values stored in the env environment.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

public final class FuncEnvConstants {

    private FuncEnvConstants() {}

    /**
     * env环境存储的前缀
     */
    public static final String ENV_PREFIX = "__env__";
}
