/*
 * Returns the leading characters of a text parameter, one by default, with an optional count as
 * second parameter.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

import org.apache.commons.lang.StringUtils;

public class LEFTCalculate extends TextFormulaCalculate{

    @Override
    protected void fillBackValue(IFormula f) {
        String text = paramMap.get(0);

        int cutPos = paramMap.get(1) == null ? 1 : Integer.parseInt(paramMap.get(1));
        // A null or empty text yields a null value whatever the count.
        if (StringUtils.isEmpty(text)) {
            f.setValue(null);
        } else {
            if(cutPos >= 0){
                // The count is capped at the text length, so Hello with 3 gives Hel, Hi with 5
                // gives Hi, and 0 gives an empty string.
                String substring = text.substring(0, Math.min(text.length(),cutPos));
                f.setValue(substring);
            } else {
                f.setException(new KDBizException(
                                            ResManager.loadKDString("参数错误，请检查公式设置。", "LEFTCalculate_1",
                                            "epm-epbs-business", new Object[0])));
            }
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
