/*
 * Evaluates formula expressions with a big-number Fel engine whose variables are resolved through
 * an ICalculateContext. The constructor installs a lookup that turns each IValue into an operand:
 * a missing value becomes its own name, a number becomes a BigDecimal, a null becomes zero, and an
 * exception is rethrown unless "rptignorerror" is set. Any lookup that is not null removes the
 * "allnull" thread-cache entry. calculate rewrites the comparison operators, then evaluates, and
 * returns errors as values.
 */
package kd.epm.epbs.business.formula.calculate;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.computing.fel.FelBuilder;
import kd.epm.epbs.business.computing.fel.FelEngine;
import kd.epm.epbs.business.computing.fel.common.FelConstant;
import kd.epm.epbs.business.computing.fel.context.AbstractContext;
import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.exception.EvalException;
import kd.epm.epbs.business.formula.calculate.ctx.ICalculateContext;
import kd.epm.epbs.business.formula.model.value.IValue;

public class FelCalculateEngine {

	private ICalculateContext _ctx;
	private FelEngine bigfel;

	public FelEngine getBigfel() {
		return bigfel;
	}



	private FelCalculateEngine(ICalculateContext ctx) {
		_ctx = ctx;
		bigfel = FelBuilder.bigNumberEngine(16);
		FelContext felctx = new AbstractContext() {
			@Override
			public Object get(String name) {
				boolean isnull=false;
				IValue val = (IValue) _ctx.get(name);
				Object value;
				if (val.isNotExist()) {
					value = name;
				} else if (val.isNumber()) {
					// Numbers that are not BigDecimal go through formatNumberString, so a Double
					// such as 1.23456 becomes "1.2346", four decimals.
					value =val.ofValue() instanceof BigDecimal ? (BigDecimal)val.ofValue() : new BigDecimal(formatNumberString(val.ofValue()));
				} else if (val.isNull()) {
					isnull=true;
					value = FelConstant.Zero;
				} else if (val.isExcepton()) {
					// When the context holds any "rptignorerror" entry, the failing operand counts
					// as zero instead of being thrown.
					if (_ctx.get("rptignorerror") == null) {
						if (val.ofValue() instanceof KDBizException) {
							throw (KDBizException) val.ofValue();
						} else if (val.ofValue() instanceof EvalException) {
							throw (EvalException) val.ofValue();
						} else {
							throw new RuntimeException((Exception) val.ofValue());
						}
					}
					value = FelConstant.Zero;
				} else {
					value = val.ofValue();
				}
				// The "allnull" marker survives only while every lookup on this thread has
				// returned a null value.
				if (!isnull){
					ThreadCache.remove("allnull");
				}
				return value;
			}
		};
		bigfel.setContext(felctx);
	}

	private static final DecimalFormat df = new DecimalFormat("0.0000");

	public static String formatNumberString(Object v) {
		String res = "";
		// DecimalFormat is not thread-safe, so the shared instance is locked for each format.
		synchronized (df) {
		if(v instanceof Double){
			res = df.format((Double)v);
		}else if(v instanceof Long){
			res = df.format((Long)v);
		}else if(v instanceof Float){
			res = df.format((Float)v);
		}else {
			// Other types use toString, and a null argument throws NullPointerException.
			res = v.toString();
		}
		}
		return res;
	}

	/**
	 * Replaces the context-backed lookup that the constructor installed.
	 */
	public void resetFelContext(FelContext ctx){
		bigfel.setContext(ctx);
	}

	public static FelCalculateEngine engine(ICalculateContext ctx) {
		return new FelCalculateEngine(ctx);
	}

	public Object calculate(String express) {
		try {
			String newExpress =express;
			// '=' becomes '==' only when no >=, <=, != or == appears anywhere, so "a=b" becomes
			// "a==b".
			if(newExpress.indexOf('=') > -1 && newExpress.indexOf(">=") < 0 && newExpress.indexOf("<=") < 0 && newExpress.indexOf("!=") < 0 && newExpress.indexOf("==") < 0) {
				newExpress = newExpress.replace("=", "==");
			}
			newExpress = newExpress.replace("<>","!=");
			return bigfel.eval(newExpress);
		} catch (KDBizException | EvalException e1) {
			return  e1;
		} catch (Exception e) {
			return new RuntimeException(e);
		}
	}
}
