package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * DIVIDE函数 - 除法运算
 * 
 * [案例1] 两数相除
 * - 描述: 计算两数相除
 * - 输入: = DIVIDE(100, 4)
 * - 输出: 25
 * 
 * [案例2] 多数相除
 * - 描述: 从左到右依次相除
 * - 输入: = DIVIDE(100, 2, 5)
 * - 输出: 10
 * 
 * [案例3] 除数为零
 * - 描述: 除数不能为零
 * - 输入: = DIVIDE(100, 0)
 * - 输出: 抛出异常
 */
public class DivideFunction extends CommonFunction{

	@Override
	public String getName() {
		return "DIVIDE";
	}

	@Override
	public Object call(Object[] arguments) {
		if (arguments == null || arguments.length < 2) {
		  throw new IllegalArgumentException(ResManager.loadKDString("DIVIDE函数需要至少2个参数", "DivideFunction_1", "epm-epbs-business"));
		}

		// A null or non-numeric dividend counts as 0.
		double result = NumberUtils.toDouble(arguments[0] == null ? "0" : arguments[0].toString(), 0);

		for (int i = 1; i < arguments.length; i++) {
		   // A null or non-numeric divisor counts as 1, which leaves the result unchanged; only an
		   // actual zero throws. For example DIVIDE(100, 2, 5) gives 100 / 2 = 50, then 50 / 5 =
		   // 10.
		   double divisor = NumberUtils.toDouble(arguments[i] == null ? "1" : arguments[i].toString(), 1);
		   if (divisor == 0) {
		       throw new ArithmeticException(ResManager.loadKDString("除数不能为零", "DivideFunction_2", "epm-epbs-business"));
		   }
		   result = result / divisor;
		}

		// The result is always a double, e.g. 25.0.
		return result;
	}
}
