/*
 * Writes a function call as name(arg1,arg2,...) with no spaces; an empty parameter list gives
 * name(). It is a Functional node, so Expression.write replaces it by its UUID when an encoder is
 * given, or when it is nested and already has a UUID.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.List;
import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

public class FunctionExpr extends Expression implements Functional {

    private final String funcionName;
    private final List<Expression> parameters;

    public FunctionExpr(String funcionName, List<Expression> parameters) {
        this.funcionName = funcionName;
        this.parameters = parameters;
    }

    public String getFuncionName() {
        return funcionName;
    }

    public List<Expression> getParameters() {
        return parameters;
    }

    @Override
    protected void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        sb.append(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // The encoder is not passed on, so parameters are never encoded from here. nested is
            // true, so a parameter that already has a UUID is written as that UUID.
            parameters.get(i).write(sb, format, null, true);
        }
        sb.append(')');
    }
}
