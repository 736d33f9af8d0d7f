/*
 * Marker for the nodes Expression.write may replace by their UUID; AreaExpr, FunctionExpr and
 * ReferenceExpr implement it.
 */
package kd.epm.epbs.common.formula.expr;

/**
 * Marks the nodes that become formulas: function calls, cell references and areas.
 */
public interface Functional {

    String getUUID();
}
