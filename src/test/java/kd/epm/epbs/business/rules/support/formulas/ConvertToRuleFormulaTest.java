/*
 * Parses rule text with DefaultRuleParser and renders the first formula back with
 * convertToRuleFormula. Formulas built directly, NotFormula and SumFormula, are rendered the same
 * way.
 */
package kd.epm.epbs.business.rules.support.formulas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.formula.model.excelformula.SumFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;

/** Formulas rendered back to rule-script text. */
class ConvertToRuleFormulaTest {

    /**
     * parse returns a pair whose p2 is the list of formulas, and only the first is rendered.
     */
    private static IFormula first(String rule) {
        List<IFormula> formulas = DefaultRuleParser.getInstance().parse(rule).p2;
        return formulas.get(0);
    }

    @Test
    void rendersNestedFormulasQuotedParametersAndSpecialForms() {
        // Nested functions, a quoted cell reference and a string parameter come back exactly as
        // written.
        assertEquals("ROUND(ABS(C(\"Entity.E1\"))+LEN(\"ab\"),2)",
                first("ROUND(ABS(C(\"Entity.E1\"))+LEN(\"ab\"),2)").convertToRuleFormula());
        assertEquals("IF(A1>1,ABS(\"x\"),0)", first("IF(A1>1,ABS(\"x\"),0)").convertToRuleFormula());
        // DGET is rendered between quote-plus marks, with the arguments of its inner C call
        // flattened into its own list.
        assertEquals("'+DGET(\"m\",\"a\",\"b\")+'", first("DGET(\"m\",C(\"a\",\"b\"))").convertToRuleFormula());
        // A NotFormula without parameters renders as "false".
        assertEquals("false", new NotFormula().convertToRuleFormula());
        // Parameters added with paramItem keep their order, with the number left bare and the
        // string quoted.
        assertEquals("SUM(3,\"x\")", new SumFormula().paramItem(3).paramItem("x").convertToRuleFormula());
    }
}
