/*
 * Implements the TRIM formula function, returning the argument's text without leading and trailing
 * whitespace, or an empty string for null.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

public class TrimFunction extends CommonFunction {

    @Override
    public String getName() {
        return "TRIM";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("TRIM函数需要一个参数", "TrimFunction_1", "epm-epbs-business"));
        }

        // String.trim removes only characters up to U+0020, so full-width spaces stay.
        return arguments[0] == null ? "" : arguments[0].toString().trim();
    }
}
