/*
 * Implements NOW: takes no arguments and returns the current local date and time as text in
 * yyyy-MM-dd HH:mm:ss form.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * NOW函数实现，用于返回当前日期和时间
 * 
 * NOW()
 * - 这是一个无参数的函数
 * - 返回当前的系统日期和时间
 * 
 * 示例：
 * =NOW() 返回当前日期和时间，例如 "2025-07-30 14:30:45"
 * 
 * 注意：
 * - 日期以文本形式返回
 */
public class NowFunction extends CommonFunction {

    @Override
    public String getName() {
        return "NOW";
    }

    /**
     * A null argument array is accepted the same as an empty one. A new SimpleDateFormat is built
     * on every call because that class is not thread-safe. The time shown follows the JVM default
     * time zone.
     */
    @Override
    public Object call(Object[] arguments) {
        // NOW函数不需要参数，传入参数时抛出异常
        if (arguments != null && arguments.length > 0) {
            throw  new IllegalArgumentException(ResManager.loadKDString("NOW函数不需要参数", "NowFunction_1", "epm-epbs-business"));
        }
        
        // 获取当前日期和时间，以文本形式返回
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }
}
