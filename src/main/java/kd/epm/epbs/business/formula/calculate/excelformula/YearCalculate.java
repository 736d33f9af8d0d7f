/*
 * Implements YEAR on a single parameter, extracting a year from several text forms and storing it
 * as a BigInteger. /OADate(n) values count days from a fixed base, and text containing the label
 * loaded as YearCalculate_2 is split at the full-width colon and parsed. Text containing the
 * marker loaded as YearCalculate_3 takes what precedes it, and other text must start with a
 * year-month or six-digit pattern. Unrecognized forms and parse errors are reported through
 * setException.
 */
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class YearCalculate extends ExcelFormulaCalculate {
    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        if (pl.size() != 1) {
            f.setException(new InvalidParamException(String
                    .format(ResManager.loadKDString("YEAR函数只能有1个参数，当前设置了%1$s个。", "YearCalculate_1", "epm-epbs-business"),
                            pl.size())));
            return;
        }
        Object firstParam = pl.get(0).getParam();
        // Null, the integer 0 and the text 0 all give 1899.
        if (firstParam == null || (firstParam != null
                && (firstParam.equals(0) || firstParam.toString().contentEquals("0")))) {
            f.setValue(BigInteger.valueOf(1899));
            return;
        }
        Integer result = 0;
        // Both markers use their zh_CN text whatever the current locale.
        String compileDate = ResManager.getLocaleString("编制日期：","YearCalculate_2","epm-epbs-business").getLocaleValue_zh_CN();
        String year = ResManager.getLocaleString("年","YearCalculate_3","epm-epbs-business").getLocaleValue_zh_CN();
        try {
            if (firstParam.toString().startsWith("/OADate")) {
                // The number between the first ( and the first ) is parsed, so /OADate(2) yields
                // the base date plus two days.
                double d = Double.parseDouble(firstParam.toString().substring(firstParam.toString().indexOf("(") + 1,
                        firstParam.toString().indexOf(")")));
                result = covertFromOADateYear(d);
            } else if (firstParam.toString().contains(compileDate)) {
                String[] split = firstParam.toString().split("：");
                // A year-month or six-digit prefix after the colon wins. Otherwise exactly one
                // colon and the year marker are required.
                result = getYearByPatern(split[1]);
                if(result != 0){
                    f.setValue(BigInteger.valueOf(result));
                    return;
                }
                if(split.length == 2 && split[1].contains(year)){
                    // Any parse failure here, such as non-digits before the marker, is caught
                    // below and set as the exception.
                    result = Integer.parseInt(split[1].substring(0,split[1].indexOf(year)).trim());
                }else{
                    f.setException(new InvalidParamException(String
                            .format(ResManager.loadKDString("YEAR函数不支持该类型“%1$s”的日期格式。", "YearCalculate_4", "epm-epbs-business"),
                                    firstParam.toString())));
                    return;
                }
            } else if (firstParam.toString().contains(year)) {
                // Everything before the first marker is trimmed and parsed as the year.
                result = Integer.parseInt(firstParam.toString().substring(0, firstParam.toString().indexOf(year)).trim());
            } else {
                result = getYearByPatern(firstParam.toString());
                // Zero means no pattern matched.
                if (0 == result) {
                    f.setException(new InvalidParamException(String
                            .format(ResManager.loadKDString("YEAR函数不支持该类型“%1$s”的日期格式。", "YearCalculate_4", "epm-epbs-business"),
                                    firstParam.toString())));
                    return;
                }
            }
        } catch (Exception e) {
            f.setException(e);
            return;
        }
        f.setValue(BigInteger.valueOf(result));
    }

    /**
     * 解析以yyyy-MM、yyyy/MM或6位数字开头的日期，无法识别时返回0
     */
    private Integer getYearByPatern(String dateStr) throws ParseException{
            String pattern = "";
        if (dateStr.matches("^\\d{4}[-]\\d{2}.*")) {
            pattern = "yyyy-MM";
        } else if (dateStr.matches("^\\d{4}[/]\\d{2}.*")) {
            pattern = "yyyy/MM";
        } else if (dateStr.matches("^\\d{6}.*")) {
            return Integer.parseInt(dateStr.substring(0, 4));
        }else{
            return 0;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        Date date = dateFormat.parse(dateStr);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    /**
     * 从OA日期序号（自1899-12-30起的天数）中取年份
     */
    private Integer covertFromOADateYear(double d) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy");
        Date baseDate = dateFormat.parse("30 12 1899");
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        // The day count is truncated toward zero, so 2.9 adds 2 days. The result uses the default
        // calendar and time zone.
        c.add(Calendar.DATE, (int)d);
        return c.get(Calendar.YEAR);
    }
}
