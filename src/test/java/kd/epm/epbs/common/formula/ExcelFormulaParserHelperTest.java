package kd.epm.epbs.common.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.ReferenceExpr;

/** The formula syntax that calculation, analysis and rule text rest on. */
class ExcelFormulaParserHelperTest {

    private static String text(String formula) {
        return ExcelFormulaParserHelper.parse(formula).toString();
    }

    @Test
    void keepsExcelPrecedenceWhenWrittenBack() {
        assertEquals("(1+2)*3", text("=(1+2)*3"));
        assertEquals("1+2*3", text("1+(2*3)"));
        assertEquals("1-(2-3)", text("1-(2-3)"));
        assertEquals("-(1+2)^2<=4", text("-(1+2)^2<=4"));
        assertEquals("A1<>\"a\"\"b\"", text("a1 <> \"a\"\"b\""));
    }

    @Test
    void readsCellsAreasAndCallsAndRejectsBadText() {
        FunctionExpr f = (FunctionExpr) ExcelFormulaParserHelper.parse("SUM($B$3:A1, AA10)");
        AreaExpr a = (AreaExpr) f.getParameters().get(0);
        assertEquals("1,1,3,2", a.getStart_row() + "," + a.getStart_col() + "," + a.getEnd_row() + "," + a.getEnd_col());
        ReferenceExpr r = (ReferenceExpr) f.getParameters().get(1);
        assertEquals("10,27", r.getRow() + "," + r.getCol());
        assertEquals("SUM(A1:B3,AA10)", f.toString());
        assertThrows(KDBizException.class, () -> ExcelFormulaParserHelper.parse("SUM(1,"));
        assertThrows(KDBizException.class, () -> ExcelFormulaParserHelper.parse("1+total"));
        assertThrows(KDBizException.class, () -> ExcelFormulaParserHelper.parse("1 2"));
    }
}
