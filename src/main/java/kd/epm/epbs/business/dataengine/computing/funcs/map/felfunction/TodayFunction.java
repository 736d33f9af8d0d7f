/*
 * Implements the TODAY formula function, returning the current date as a yyyy-MM-dd string.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

public class TodayFunction extends CommonFunction {

    @Override
    public String getName() {
        return "TODAY";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments != null && arguments.length > 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("TODAY函数不需要参数", "TodayFunction_1", "epm-epbs-business"));
        }

        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
        // date follows the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }
}
