/*
 * Computes the LEN formula function: it checks that exactly one parameter was supplied and returns
 * the character length of that parameter's string form.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.formula.calculate.annotation.CalculateHandle;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description:   字符串长度函数
 *
 */
@CalculateHandle(value = "LEN")
public class LENCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula formula) {

        // A missing or empty parameter list is recorded as an exception on the formula instead of
        // being thrown, so evaluation ends without a value.
        if(CollectionUtils.isEmpty(formula.getParamList())){
            formula.setException(new KDBizException(ResManager.loadKDString("参数不允许为空。", "LENCalculate_1", "epm-epbs-business")));
            return;
        }
        if(formula.getParamList().size() > 1){
            formula.setException(new KDBizException(ResManager.loadKDString("参数只能为1个。", "LENCalculate_2", "epm-epbs-business")));
            return;
        }

        Object value = formula.getParamList().get(0).getParam();
        // A null parameter yields 0; anything else is measured through toString, so the integer 12
        // gives 2.
        formula.setValue(value ==null ? 0 : value.toString().length());


    }
}
