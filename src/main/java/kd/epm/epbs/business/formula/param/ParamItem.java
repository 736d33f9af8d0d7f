/*
 * Holds one formula argument, which fixParam may replace, plus an optional error message, and
 * converts the argument to text, int, BigDecimal or Date. Each conversion returns the held object
 * directly when it already has the target type and otherwise parses the text produced by toString.
 */
package kd.epm.epbs.business.formula.param;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.formula.expr.StringExpr;

public class ParamItem {

    private Object param;
    private Object errorMsg;

    public ParamItem(Object param) {
        this.param = param;
    }

    public void fixParam(Object newParam){
        this.param = newParam;
    }

    public Object getParam() {
        return param;
    }

    public Object getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(Object errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {

        if (param instanceof StringExpr) {
            return ((StringExpr) param).getValue();
        }
        String text = param == null ? "" : param.toString();

        // Text that starts with a double quote loses every double quote, so "abc" becomes abc;
        // text that does not start with a quote keeps all of its quotes.
        return text.startsWith("\"") ? text.replaceAll("\"", "") : text;
    }

    public int toInt(){
        // Text that is not an integer throws NumberFormatException, and so does a null param,
        // because it becomes the empty string.
        return param instanceof Integer ? (Integer) param : Integer.valueOf(toString());
    }

    public BigDecimal toBigDecimal(){
        return param instanceof BigDecimal ? (BigDecimal) param : new BigDecimal(toString());
    }

    public Date toDate(){
        return param instanceof Date ? (Date) param : toDate(toString());
    }

    //目前支持格式集合
    private SimpleDateFormat[] getDateFormats() {
        // A fresh array is built on every call, so no SimpleDateFormat instance is shared;
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat[]{
                new SimpleDateFormat("yyyy-MM-dd"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
                new SimpleDateFormat("yyyy/MM/dd")
        };
    }

    private Date toDate(String v){
        if (v == null)
            return null;
        SimpleDateFormat[] dateFormats = getDateFormats();
        // The formats are tried in array order, and the first one that parses the text without
        // ParseException supplies the result.
        for (SimpleDateFormat dateFormat : dateFormats) {
            try {
                return dateFormat.parse(v);
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        // Reached only when none of the four formats can parse the text.
        throw new KDBizException(String.format("String '%s' is not Date support format!", v));
    }
}
