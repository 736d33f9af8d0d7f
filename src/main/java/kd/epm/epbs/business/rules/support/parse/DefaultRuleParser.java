/*
 * Turns rule-script text into formula objects. ExcelFormulaParserHelper builds an expression tree,
 * and the tree is written back as text in which the callback puts a code from the shared encoder
 * for each function call. The outermost calls reachable through operators become IFormula
 * instances whose class FormulaRegister gives by function name. Parameters that call registered
 * rule functions become nested formulas, recursively, so one parse yields a tree of formulas. One
 * shared instance, with one encoder, serves every caller and every parse.
 */
package kd.epm.epbs.business.rules.support.parse;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.formula.register.FormulaRegister;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.util.Pair;

/**
 * Parses rule-script text into formula models of the rule language.
 */
public class DefaultRuleParser {

    private static final DefaultRuleParser INSTANCE = new DefaultRuleParser();

    private final EncoderService encoder = new EncoderService();

    public static DefaultRuleParser getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the text with each outermost function call replaced by its formula's UUID, and those
     * formulas in order. A parameter that is a call of a rule function becomes a nested formula;
     * other parameters stay expressions.
     */
    public Pair<String, List<IFormula>> parse(String express) {
        Expression expr = ExcelFormulaParserHelper.parse(express);
        StringBuffer buffer = new StringBuffer();
        // Function expressions are written as an encoder code, and every other node as its own
        // text.
        expr.outputEncodeExpr(buffer, x -> x instanceof FunctionExpr ? encoder.getCode() : x.toString());
        List<IFormula> formulas = new ArrayList<>();
        collect(expr, formulas);
        return Pair.onePair(buffer.toString(), formulas);
    }

    private void collect(Expression expr, List<IFormula> formulas) {
        // Recursion stops at a function, whose parameters are left to toFormula, so only calls
        // reached through operators are listed, left operand before right. Literals and other
        // nodes add nothing.
        if (expr instanceof FunctionExpr) {
            formulas.add(toFormula((FunctionExpr) expr, expr.getUUID()));
        } else if (expr instanceof BinaryOperationExpr) {
            collect(((BinaryOperationExpr) expr).getLeft(), formulas);
            collect(((BinaryOperationExpr) expr).getRight(), formulas);
        } else if (expr instanceof UnaryOperationExpr) {
            collect(((UnaryOperationExpr) expr).getOperand(), formulas);
        }
    }

    private IFormula toFormula(FunctionExpr func, String uuid) {
        Class<? extends IFormula> clazz = FormulaRegister.getRuleSupportFormulaModelClazz(func.getFuncionName());
        IFormula formula;
        try {
            // The registered class needs a public no-argument constructor; a failure is rethrown
            // with the class name and the cause's message.
            formula = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", clazz.getName(), e.getMessage()));
        }
        ParamList params = new ParamList();
        for (Expression p : func.getParameters()) {
            // Only calls of registered rule functions nest; other function calls stay expressions.
            // A nested formula gets a fresh encoder code as its UUID.
            boolean nested = p instanceof FunctionExpr && FormulaRegister.existRuleFormula(((FunctionExpr) p).getFuncionName());
            params.add(new ParamItem(nested ? toFormula((FunctionExpr) p, encoder.getCode()) : p));
        }
        // Parameters are set before the UUID, and both after construction.
        formula.initParam(params);
        formula.setUUID(uuid);
        return formula;
    }
}
