/*
 * Implements ROUND, which sets the first argument to the scale given by the second, using the
 * rounding mode fixed at construction.
 */
package kd.epm.epbs.business.computing.fel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.epm.epbs.business.computing.fel.function.CommonFunction;
import kd.epm.epbs.common.util.NumberUtil;

public class RoundFunction extends CommonFunction {

	private final RoundingMode roundingMode;

	public RoundFunction(RoundingMode roundingMode){
		this.roundingMode=roundingMode;
	}

	@Override
	public Object call(Object[] arguments) {
		// A wrong argument count yields null rather than an error.
		if (arguments.length != 2) {
			return null;
		}

		Object value = arguments[0];
		Object scale = arguments[1];

		if (value instanceof BigDecimal) {
			return ((BigDecimal)value).setScale(NumberUtil.toInt(scale.toString()), roundingMode);
		} else {
			// Other values go through their text form, so the Double 2.675 at scale 2 with HALF_UP
			// gives 2.68.
			return new BigDecimal(value.toString()).setScale(NumberUtil.toInt(scale.toString()), roundingMode);
		}
	}

	@Override
	public String getName() {
		return "ROUND";
	}
}
