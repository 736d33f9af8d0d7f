/*
 * Expression.write calls beforeOutput and afterOutput around every node it writes, and operator
 * nodes take their operator text from formatOP.
 */
package kd.epm.epbs.common.formula;

import kd.epm.epbs.common.formula.expr.Expression;

/**
 * Hooks for Expression.output: called around each node, and asked for the text of each operator.
 */
public interface ICustomerFormat {

    void beforeOutput(Expression ex, StringBuffer sb);

    void afterOutput(Expression ex, StringBuffer sb);

    String formatOP(String op);
}
