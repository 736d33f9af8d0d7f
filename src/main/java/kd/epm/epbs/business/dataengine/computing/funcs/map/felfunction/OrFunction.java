/*
 * Formula function OR, which uses AndFunction's argument check and truth rule.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * OR(logical1, [logical2], ...) - 任一参数为真时返回 true；参数取值同 AND
 */
public class OrFunction extends CommonFunction {

    @Override
    public String getName() {
        return "OR";
    }

    @Override
    public Object call(Object[] arguments) {
        AndFunction.checkArguments(arguments, getName());
        for (Object arg : arguments) {
            // Returns at the first true argument. Zero arguments fail in checkArguments before the
            // loop starts.
            if (AndFunction.toBoolean(arg)) {
                return true;
            }
        }
        return false;
    }
}
