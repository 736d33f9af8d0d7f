/*
 * Computes the NUMBERVALUE function: it turns text into a BigDecimal using optional decimal and
 * group separators, and each trailing percent sign divides the result by 100. fillBackValue first
 * normalises the separators and validates them against the text. It then strips spaces and group
 * separators and rewrites the decimal separator as ".". calculatePercent finally strips the
 * percent signs and parses the result. Between one and three parameters are accepted, read as
 * strings from the inherited paramMap.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

import org.apache.commons.lang.StringUtils;

/**
 * NUMBERVALUE函数
 *
 */

public class NUMBERVALUECalculate extends TextFormulaCalculate {


    @Override
    protected void fillBackValue(IFormula formula) {
        // The second and third parameters may be null when not supplied; in that case the
        // corresponding separator step is skipped.
        String text = paramMap.get(0);
        String decimalSeparator = paramMap.get(1);
        String groupSeparator = paramMap.get(2);

        // 要转换的文本
        if(invalidResult(formula, text)) {
            return;
        }
        // 小数分隔符
        if (StringUtils.isNotEmpty(decimalSeparator)) {
            // Only the first character of each separator counts, so ",," acts as ",".
            decimalSeparator = decimalSeparator.substring(0, 1);
        }
        // 分组分隔符
        if (StringUtils.isNotEmpty(groupSeparator)) {
            groupSeparator = groupSeparator.substring(0, 1);
        }
        // 检查小数和分组分隔符的合法性
        if (invalidDecimalAndGroup(formula, text, decimalSeparator, groupSeparator)) {
            return;
        }
        // 去除空格
        text = text.replace(" ", "");
        // 去除千分符
        if (StringUtils.isNotEmpty(groupSeparator)) {
            // Group separators are deleted wherever they appear, e.g. "1.234,5" with group "."
            // becomes "1234,5".
            text = text.replace(groupSeparator, "");
        }
        // 小数分隔符转为"."
        if (StringUtils.isNotEmpty(decimalSeparator)) {
            // After this step "1234,5" with decimal "," becomes "1234.5", which BigDecimal can
            // parse.
            text = text.replace(decimalSeparator, ".");
        }
        // 计算百分比
        calculatePercent(formula, text);
    }

    /**
     * A null text gives 0 rather than an error, and the caller stops evaluation whenever this
     * returns true.
     */
    private static boolean invalidResult(IFormula formula, Object result) {
        if (result == null) {
            formula.setValue(BigDecimal.ZERO);
            return true;
        } else if (result instanceof Exception) {
            formula.setException((Exception) result);
            return true;
        }
        return false;
    }

    private boolean invalidDecimalAndGroup(IFormula formula, String text, String decimalSeparator, String groupSeparator) {
        if (decimalSeparator != null) {
            // Counts occurrences by comparing lengths before and after removal; two or more
            // decimal separators are rejected.
            if (text.length() - text.replace(decimalSeparator, "").length() > 1) {
                formula.setException(new KDBizException(String.format(ResManager.loadKDString("小数分隔符“%s”只能使用一个。", "NUMBERVALUECalculate_1", "epm-epbs-business"), decimalSeparator)));
                return true;
            }
            // A group separator whose first position lies after the first decimal separator is
            // rejected, e.g. "1,5.000" with decimal "," and group ".".
            if (groupSeparator != null && text.indexOf(decimalSeparator) >= 0
                    && text.indexOf(groupSeparator) > text.indexOf(decimalSeparator)) {
                formula.setValue(new KDBizException(String.format(ResManager.loadKDString("分组分隔符“%1$s”不得位于小数分隔符“%2$s”之后。", "NUMBERVALUECalculate_2", "epm-epbs-business"), groupSeparator, decimalSeparator)));
                return true;
            }
        }
        return false;
    }

    /**
     * Percent signs must all be trailing: "5%%" strips to "5" with a count of 2 and yields 0.0005,
     * while "5%0" is rejected.
     */
    private void calculatePercent(IFormula formula, String text) {
        int countPercent = 0;
        while (text.contains("%")) {
            if (text.lastIndexOf("%") != text.length() -1) {
                formula.setValue(new KDBizException(String.format(ResManager.loadKDString("文本内容“%s”格式不正确，无法转成数字。", "NUMBERVALUECalculate_3", "epm-epbs-business"), text)));
                return;
            }
            text = text.substring(0, text.length() - 1);
            countPercent++;
        }
        try {
            BigDecimal value  = new BigDecimal(text);
            // Dividing by 100 always terminates, so BigDecimal.divide without a MathContext cannot
            // fail here.
            for (int i=0; i<countPercent; i++) {
                value = value.divide(BigDecimal.valueOf(100));
            }
            formula.setValue(value);
        } catch (Exception e) {
            formula.setValue( new KDBizException(String.format(ResManager.loadKDString("文本内容“%s”格式不正确，无法转成数字。", "NUMBERVALUECalculate_3", "epm-epbs-business"), text)));
        }
    }


    /**
     * 最小参数数量
     *
     * @return
     */
    @Override
    protected int getMinParamSize() {
        return 1;
    }

    /**
     * 最大参数数量
     *
     * @return
     */
    @Override
    protected int getMaxParamSize() {
        return 3;
    }


}
