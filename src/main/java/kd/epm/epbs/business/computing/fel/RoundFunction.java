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
		// Any argument count other than two yields null rather than an error.
		if (arguments.length != 2) {
			return null;
		}

		Object arg1 = arguments[0];
		Object arg2 = arguments[1];

		if (arg1 instanceof BigDecimal) {
			return ((BigDecimal)arg1).setScale(NumberUtil.toInt(arg2.toString()), roundingMode);
		} else {
			// Parsing the text form keeps the printed value, e.g. 2.345 with scale 2 and HALF_UP
			// gives 2.35.
			return new BigDecimal(arg1.toString()).setScale(NumberUtil.toInt(arg2.toString()), roundingMode);
		}
	}

	@Override
	public String getName() {
		return "ROUND";
	}
}
