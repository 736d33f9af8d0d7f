/*
 * Parses a formula string and returns its outermost function-call nodes in left-to-right order.
 * The walk descends through binary and unary operators but not into function arguments. Any
 * exception during parsing or encoding yields the list gathered so far, which may be empty.
 */
package kd.epm.epbs.business.formula.express;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;

public class FormulaAnalyze {
    public static List<FunctionExpr> analyticFun(String express) {
        List<FunctionExpr> lstFormula = new ArrayList<>(10);
        try{
            Expression exprs = ExcelFormulaParserHelper.parse(express);
            StringBuffer buffer = new StringBuffer();
            // Function nodes receive a code from a new EncoderService created for each callback,
            // while other nodes keep their own text.
            exprs.outputEncodeExpr(buffer, x -> {
                EncoderService encoder = new EncoderService();
                return x instanceof FunctionExpr ? encoder.getCode() : x.toString();
            });

            collectFunctionExpr(lstFormula, exprs);
        } catch (Exception e) {
            return lstFormula;
        }
        return lstFormula;
    }

    /**
     * Cell and area references are not collected here, and functions nested inside arguments are
     * not visited.
     */
    private static void collectFunctionExpr(List<FunctionExpr> lst, Expression exprs) {
        if (exprs instanceof FunctionExpr) {
            lst.add((FunctionExpr) exprs);
        } else if (exprs instanceof BinaryOperationExpr) {
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            collectFunctionExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        }
    }
}
