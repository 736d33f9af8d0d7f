/*
 * Builds a FelEngineImpl and registers four operator functions named + - * / that do their
 * arithmetic in BigDecimal with one shared MathContext.
 */
package kd.epm.epbs.business.computing.fel;

import java.math.BigDecimal;
import java.math.MathContext;

import com.greenpineyu.fel.function.CommonFunction;
import com.greenpineyu.fel.function.operator.Add;

import kd.epm.epbs.business.computing.fel.exception.EvalException;

/**
 * Builds engines with other arithmetic.
 */
public class FelBuilder {

    private FelBuilder() {
    }

    /**
     * An engine whose + - * / work on BigDecimal: numbers of any kind are taken by their decimal
     * text, so 0.1 + 0.2 is 0.3. Sums, differences and products are exact; quotients keep
     * {@code precision} significant digits. + on a non-number joins text as usual.
     */
    public static FelEngine bigNumberEngine(int precision) {
        FelEngineImpl engine = new FelEngineImpl();
        // MathContext(int) rounds half up. Precision 0 means unlimited, and then a quotient that
        // does not terminate, such as 1/3, throws ArithmeticException.
        MathContext mc = new MathContext(precision);
        for (String op : new String[]{"+", "-", "*", "/"}) {
            engine.addFun(new BigNumberOperator(op, mc));
        }
        return engine;
    }

    private static final class BigNumberOperator extends CommonFunction {

        private final String name;
        private final MathContext mc;

        BigNumberOperator(String name, MathContext mc) {
            this.name = name;
            this.mc = mc;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object call(Object[] args) {
            // A single argument is a unary operator: "-" negates and the others return the operand
            // as a BigDecimal, so -"2.50" gives -2.50.
            if (args.length == 1) {
                return "-".equals(name) ? toBig(args[0]).negate() : toBig(args[0]);
            }
            // For + only two Numbers take the BigDecimal path: "1" + 2 goes to FEL's own addition,
            // whereas "3" * 2 is parsed and gives 6.
            if ("+".equals(name) && !(args[0] instanceof Number && args[1] instanceof Number)) {
                return Add.add(args[0], args[1]);
            }
            BigDecimal a = toBig(args[0]);
            BigDecimal b = toBig(args[1]);
            switch (name) {
                case "+":
                    return a.add(b);
                case "-":
                    return a.subtract(b);
                case "*":
                    return a.multiply(b);
                default:
                    // With precision 4, 2/3 gives 0.6667; a zero divisor throws
                    // ArithmeticException.
                    return a.divide(b, mc);
            }
        }

        private BigDecimal toBig(Object v) {
            if (v instanceof BigDecimal) {
                return (BigDecimal) v;
            }
            try {
                // Text is trimmed before parsing, so " 5 " is 5. Null becomes "null", fails to
                // parse and ends as an EvalException naming the operator.
                return new BigDecimal(String.valueOf(v).trim());
            } catch (NumberFormatException e) {
                throw new EvalException("执行" + name + "出错，参数必须是数值型：" + v);
            }
        }
    }
}
