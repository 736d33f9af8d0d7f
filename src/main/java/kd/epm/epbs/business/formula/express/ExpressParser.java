/*
 * Turns a formula string into an encoded expression text plus a flat list of formula models that
 * carry calculation levels. The outermost function, cell-reference and area nodes become level-0
 * models sharing their node's UUID. Each function argument that is itself an expression is walked
 * recursively, and every nested node there gets a fresh code, written to both node and model, and
 * a level one deeper than its parent. The nested models come first in the returned list, followed
 * by the outermost ones.
 */
package kd.epm.epbs.business.formula.express;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.factory.FormulaCalculateFactory;
import kd.epm.epbs.business.formula.model.excelformula.AreaRefFormula;
import kd.epm.epbs.business.formula.model.excelformula.ReferenceFormula;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.Functional;
import kd.epm.epbs.common.formula.expr.ReferenceExpr;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.formula.util.AreaReference;
import kd.epm.epbs.common.util.Pair;

public class ExpressParser {
    public Pair<String, List<IFormula>> parse(String express, EncoderService encoder) throws Exception {
        if (express == null) {
            throw new NullPointerException(ResManager.loadKDString("表达式不能为空。", "ExpressParser_1", "epm-epbs-business", new Object[0]));
        }
        Expression exprs = ExcelFormulaParserHelper.parse(express);

        StringBuffer buffer = new StringBuffer();
        // The callback ignores the node it receives and returns the next code from encoder.
        exprs.outputEncodeExpr(buffer, x -> encoder.getCode());

        List<Functional> lst = new ArrayList<>();
        collectFunctionExpr(lst, exprs);

        List<IFormula> formulas = Lists.transform(lst, func -> transFormulaExpr2Formula(func, true, encoder));

        List<IFormula> extendFormulas = new ArrayList<>();

        formulas.forEach(f -> {
            extendFunctionExprOnParams(f, encoder, 0, extendFormulas);
        });

        // Nested formulas precede the outermost ones in the returned list.
        extendFormulas.addAll(formulas);

        return Pair.onePair(buffer.toString(), extendFormulas);

    }

    /**
     * When isSyncroUuid is true the model takes the expression node's UUID; otherwise the caller
     * assigns one.
     */
    private IFormula transFormulaExpr2Formula(Functional f, boolean isSyncroUuid, EncoderService encoder) {
        if (f instanceof FunctionExpr) {
            return constructFormulaModel(FunctionExpr.class.cast(f), isSyncroUuid);
        } else if (f instanceof ReferenceExpr) {
            return constructReferenceModel(ReferenceExpr.class.cast(f), isSyncroUuid);
        } else if (f instanceof AreaExpr) {
            return constructAreaReferenceModel(AreaExpr.class.cast(f), isSyncroUuid);
        }
        // Any Functional other than the three handled node types cannot be mapped and raises a
        // business exception.
        throw new KDBizException(String.format("no formula model adapt to express %s ", f.toString()));
    }

    private IFormula constructFormulaModel(FunctionExpr f, boolean isSyncroUuid) {
        // The factory picks the model by function name, and each raw parameter is wrapped in a
        // ParamItem.
        IFormula formula = FormulaCalculateFactory.getFormulaModel(f.getFuncionName());
        ParamList paramlist = new ParamList();
        paramlist.addAll(Lists.transform(f.getParameters(), p -> new ParamItem(p)));
        formula.initParam(paramlist);
        if (isSyncroUuid) {
            formula.setUUID(f.getUUID());
        }
        formula.setCalcLevel(0);
        return formula;
    }

    private IFormula constructReferenceModel(ReferenceExpr ref, boolean isSyncroUuid) {
        IFormula formula = FormulaCalculateFactory.getFormulaModel("CELLREF");
        // The reference's text form serves both as the model's reference name and as its single
        // parameter.
        ReferenceFormula.class.cast(formula).setRefName(ref.toString());
        ParamList paramlist = new ParamList();
        paramlist.add(new ParamItem(ref.toString()));
        formula.initParam(paramlist);
        if (isSyncroUuid) {
            formula.setUUID(ref.getUUID());
        }
        formula.setCalcLevel(0);
        return formula;
    }

    private IFormula constructAreaReferenceModel(AreaExpr ref, boolean isSyncroUuid) {
        IFormula formula = FormulaCalculateFactory.getFormulaModel("AreaRef");
        AreaRefFormula areaFormula = AreaRefFormula.class.cast(formula);
        // The area is rebuilt from the node's start and end row and column.
        areaFormula.setAreaRef(new AreaReference(ref.getStart_row(), ref.getStart_col(), ref.getEnd_row(), ref.getEnd_col()));
        ParamList paramlist = new ParamList();
        paramlist.add(new ParamItem(areaFormula.getAreaRef()));
        formula.initParam(paramlist);
        if (isSyncroUuid) {
            formula.setUUID(ref.getUUID());
        }
        formula.setCalcLevel(0);
        return formula;
    }

    /**
     * 公式内嵌的公式对象收集
     */
    private void extendFunctionExprOnParams(IFormula f, EncoderService encoder, int parentLevel, List<IFormula> extendFormulas) {
        // Only parameters that are Expressions are walked; other parameter values produce no
        // nested formula.
        f.getParamList().forEach(p -> {
            if (p.getParam() instanceof Expression) {
                collectFunctionExpr(((Expression) p.getParam()), encoder, parentLevel, extendFormulas);
            }
        }); // 处理内嵌的公式

    }

    /**
     * Example: for SUM(A1, MAX(B1)) the top SUM is level 0; A1 and MAX become level 1, and B1
     * inside MAX becomes level 2. Binary and unary operators pass parentLevel through unchanged,
     * and only function nodes recurse into their arguments.
     */
    private void collectFunctionExpr(Expression exprs, EncoderService encoder, int parentLevel, List<IFormula> extendFormulas) {
        // FunctionExpr的内嵌描述式子
        if ((exprs instanceof FunctionExpr)
                || exprs instanceof ReferenceExpr
                || (exprs instanceof AreaExpr)) {
            // 构造了没有明细的公式对象，跟外层公式对象没有关系
            IFormula formula = transFormulaExpr2Formula((Functional) exprs, false, encoder);
            // 重新分配一个uuid，表达式跟公式保持一致
            String uuid = encoder.getCode();
            // The node and its model get the same new code so they can be matched later.
            exprs.setUUID(uuid);
            formula.setUUID(uuid);

            int level = parentLevel + 1;

            formula.setCalcLevel(level);
            extendFormulas.add(formula);
            if (exprs instanceof FunctionExpr) {
                // 遍历子表达式
                extendFunctionExprOnParams(formula, encoder, level, extendFormulas);
            }

        } else if (exprs instanceof BinaryOperationExpr) {
            collectFunctionExpr(((BinaryOperationExpr) exprs).getLeft(), encoder, parentLevel, extendFormulas);
            collectFunctionExpr(((BinaryOperationExpr) exprs).getRight(), encoder, parentLevel, extendFormulas);
        } else if (exprs instanceof UnaryOperationExpr) {
            collectFunctionExpr(((UnaryOperationExpr) exprs).getOperand(), encoder, parentLevel, extendFormulas);
        }


    }


    /**
     * Stops at the first Functional node on each branch, so only outermost functions, references
     * and areas are gathered; operators are descended through and other nodes are ignored.
     */
    private void collectFunctionExpr(List<Functional> lst, Expression exprs) {
        if (exprs instanceof Functional) {
            lst.add((Functional) exprs);
        } else if (exprs instanceof BinaryOperationExpr) {
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getLeft());
            collectFunctionExpr(lst, ((BinaryOperationExpr) exprs).getRight());
        } else if (exprs instanceof UnaryOperationExpr) {
            collectFunctionExpr(lst, ((UnaryOperationExpr) exprs).getOperand());
        }
    }

}
