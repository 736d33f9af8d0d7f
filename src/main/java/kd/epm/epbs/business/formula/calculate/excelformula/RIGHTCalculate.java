/*
 * Computes the RIGHT text function, returning the last N characters of the first parameter, where
 * N comes from the optional second parameter, read as a string from the inherited paramMap.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

import org.apache.commons.lang.StringUtils;

/**
 * 右截取
 *
 */

public class RIGHTCalculate extends TextFormulaCalculate {

    @Override
    protected void fillBackValue(IFormula formula) {
        String text = paramMap.get(0);
        // With no count given, one character is taken.
        int cutPos = paramMap.get(1) == null ? 1 :Integer.parseInt(paramMap.get(1));
        if (StringUtils.isEmpty(text)) {
            formula.setValue(null);
        }else if(cutPos>=0){
            // A count larger than the text is clamped to start at 0, so the whole text is
            // returned; e.g. "abcdef", 2 starts at index 4 and gives "ef".
            String substring = text.substring(Math.max(text.length() - cutPos, 0));
            formula.setValue(substring);
        } else {
            // A negative count gives an exception rather than a value.
            formula.setException(new KDBizException(ResManager.loadKDString("参数错误，请检查公式设置。", "RIGHTCalculate_1", "epm-epbs-business")));
        }
    }

    @Override
    protected int getMaxParamSize() {
        return 2;
    }

    @Override
    protected int getMinParamSize() {
        return 1;
    }
}
