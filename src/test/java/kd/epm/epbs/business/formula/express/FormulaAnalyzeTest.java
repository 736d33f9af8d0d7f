/*
 * FormulaAnalyze.analyticFun parses formula text and returns only the outermost function calls, in
 * order of appearance. Calls nested inside another call's arguments, such as ROUND inside IF, are
 * not listed. Text that does not parse gives an empty list.
 */
package kd.epm.epbs.business.formula.express;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.common.formula.expr.FunctionExpr;

/** The top-level functions of a formula. */
class FormulaAnalyzeTest {

    @Test
    void listsOutermostCallsOnly() {
        // MAX is still outermost although it sits under a unary minus and a multiplication. IF
        // keeps its three parameters.
        List<FunctionExpr> funs = FormulaAnalyze.analyticFun("=SUM(A1:A2)+IF(B1>0,ROUND(B2,1),0)*-MAX(1,2)-C3");
        assertEquals("SUM,IF,MAX", funs.stream().map(FunctionExpr::getFuncionName).collect(Collectors.joining(",")));
        assertEquals(3, funs.get(1).getParameters().size());
        assertTrue(FormulaAnalyze.analyticFun("SUM(A1,").isEmpty());
    }
}
