/*
 * Computes the MID text function: from the first string parameter it takes a run of characters
 * starting at a 1-based position and running for a given length. The three parameters arrive as
 * strings in paramMap, which the TextFormulaCalculate parent fills. Every error, including a
 * non-numeric position or length, is recorded on the formula.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

/**
 * 截取
 *
 */

public class MIDCalculate extends TextFormulaCalculate {

    @Override
    protected void fillBackValue(IFormula formula) {
        try {
            String text =  paramMap.get(0);
            // The position and length are parsed from text; a NumberFormatException falls into the
            // catch below and becomes the formula's exception.
            int cutPos = Integer.parseInt(paramMap.get(1));
            int cutLength = Integer.parseInt(paramMap.get(2));

            if (cutPos < 1) {
                throw new KDBizException(ResManager.loadKDString("截取位置不能小于1。", "MIDCalculate_1", "epm-epbs-business"));
            }
            if (cutLength < 0) {
                throw new KDBizException(ResManager.loadKDString("截取长度不能小于0。", "MIDCalculate_2", "epm-epbs-business"));
            }

            // A start past the end of the text gives a null value rather than an empty string.
            if (cutPos > text.length()) {
                formula.setValue(null);
            } else {
                int beginIndex = cutPos - 1;
                // The end is clamped to the text length; e.g. "abcdef", 2, 3 gives beginIndex 1
                // and end min(6, 4) = 4, so the result is "bcd".
                String substring = text.substring(beginIndex,  Math.min(text.length(), beginIndex + cutLength));
                formula.setValue(substring);
            }
        }catch (Exception e){
            formula.setException(e);
        }
    }
    /**
     * The minimum and maximum are both 3, so the parent accepts only calls with exactly three
     * arguments.
     */
    @Override
    protected int getMaxParamSize() {
        return 3;
    }

    @Override
    protected int getMinParamSize() {
        return 3;
    }
}
