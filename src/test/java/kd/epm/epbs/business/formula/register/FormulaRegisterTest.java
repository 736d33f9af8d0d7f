/*
 * Checks FormulaRegister and FormulaCalculateFactory lookups by function name, which ignore case.
 * Rule-support functions are kept apart from common ones, and an unregistered name raises a
 * business exception.
 */
package kd.epm.epbs.business.formula.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.excelformula.IFERRORCalculate;
import kd.epm.epbs.business.formula.calculate.excelformula.LENCalculate;
import kd.epm.epbs.business.formula.factory.FormulaCalculateFactory;
import kd.epm.epbs.business.formula.model.excelformula.SumFormula;
import kd.epm.epbs.business.rules.support.formulas.IFFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;

/** Formula registry lookups. */
class FormulaRegisterTest {

    @Test
    void findsModelsAndHandlesByNameIgnoringCase() {
        assertEquals(SumFormula.class, FormulaRegister.getFormulaModelClazz("sum"));
        // a scanned rule function wins over the common registration of the same name
        assertEquals(IFFormula.class, FormulaRegister.getFormulaModelClazz("If"));
        assertEquals(VFormula.class, FormulaRegister.getRuleSupportFormulaModelClazz("v"));
        // ROUND is known as a rule function. SUM is registered only as a common formula, so
        // existRuleFormula is false for it.
        assertTrue(FormulaRegister.existRuleFormula("ROUND"));
        assertFalse(FormulaRegister.existRuleFormula("SUM"));
        // Calculate handles are found in any case, "len" as well as "IFERROR".
        assertTrue(FormulaCalculateFactory.getCalculateHandle("len") instanceof LENCalculate);
        assertTrue(FormulaCalculateFactory.getCalculateHandle("IFERROR") instanceof IFERRORCalculate);
        // The exception message quotes the unknown name.
        KDBizException e = assertThrows(KDBizException.class, () -> FormulaRegister.getFormulaModelClazz("NOPE"));
        assertEquals("函数“NOPE”未注册。", e.getMessage());
    }
}
