/*
 * Implements the UPPER formula function, returning the argument's text in upper case, or an empty
 * string for null.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

public class UpperFunction extends CommonFunction {

    @Override
    public String getName() {
        return "UPPER";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length != 1) {
            throw new IllegalArgumentException(ResManager.loadKDString("UPPER函数需要一个参数", "UpperFunction_1", "epm-epbs-business"));
        }

        // Case mapping follows the JVM default locale, so under a Turkish locale "i" becomes a
        // dotted capital I.
        return arguments[0] == null ? "" : arguments[0].toString().toUpperCase(Locale.getDefault());
    }
}
