/*
 * Abstract base for preset and custom formula functions: holds the parameter list, a computed
 * value or an exception, and bookkeeping such as the key, calculation level, log messages and
 * flags. Parameters arrive through initParam or are appended one at a time via paramItem. A result
 * is later stored with setValue or setException, and getValue returns the exception instead of the
 * value whenever one is set. toString and convertToRuleFormula render the call as NAME(arg,...),
 * with the rule form recursing into nested Formula parameters, while formatParam flattens
 * parameters into plain values.
 */
package kd.epm.epbs.business.formula.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormatParam;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 预置或自定义函数的基础抽象类
 * 这一层抽象类只关注和EPM标准的处理，以及特征的处理和基础的处理逻辑编写
 */
public abstract class Formula implements IFormula, IFormatParam {

    // 提供自定义方法使用，具体值和计算规则这个无关
    private Object value;

    // 一个公式的表达式如下：
    // 【函数名,参数1,参数2,参数3,...参数n】
    private ParamList params;

    //异常
    private Exception exception;

    //uuid
    private String uuid;

    //计算层级的内容
    private int calcLevel = 0;

    /**
     * Message text kept apart from the exception object; setting it does not affect hasException
     * or getValue.
     */
    private String exceptionMsg;

    //logMsg
    private String logMsg;
    //公式提示日志
    private String tipLogMsg;

    //浮点的参数位置
    private int floatParamIndex = -1;

    /**
     * Flag set only through setPeriodInFormula; it is false until a caller sets it.
     */
    private boolean periodInFormula = false;

    @Override
    public void initParam(ParamList params) {
        this.params = params;
    }

    @Override
    public <T> T getValue() {
        // Once an exception is set it takes precedence, so callers receive the Exception object
        // rather than a stale value; the unchecked cast means the caller's expected type T must
        // allow for that.
        return (T) (hasException() ? exception : value);
    }

    @Override
    public ParamList getParamList() {
        return params;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    @Override
    public int getFloatParamIndex() {
        return floatParamIndex;
    }

    @Override
    public void setFloatParamIndex(int floatParamIndex) {
        this.floatParamIndex = floatParamIndex;
    }

    @Override
    public String getTipLogMsg() {
        return tipLogMsg;
    }

    @Override
    public void setTipLogMsg(String tipLogMsg) {
        this.tipLogMsg = tipLogMsg;
    }

    @Override
    public String toString() {
        // An empty parameter list renders as an empty string, not as NAME().
        if (CollectionUtils.isEmpty(this.params)) {
            return "";
        }
        List<String> list = params.stream().map(p -> {
            // Numbers and booleans are emitted as they are; every other parameter is wrapped in
            // double quotes.
            if (p.getParam() instanceof Number || p.getParam() instanceof Boolean) {
                return p.toString();
            } else {
                return "\"" + p + "\"";
            }
        }).collect(Collectors.toList());
        return getName() + "(" + String.join(",", list) + ")";
    }

    /**
     * Same rendering as toString but under the given function name, and nested Formula parameters
     * are expanded recursively under their own rule names instead of being quoted.
     */
    public String convertToRuleFormula(String formulaName) {
        if (CollectionUtils.isEmpty(this.params)) {
            return "";
        }
        List<String> list = params.stream().map(p -> {
            if (p.getParam() instanceof Number || p.getParam() instanceof Boolean) {
                return p.toString();
            } else if (p.getParam() instanceof Formula) {
                return ((Formula) p.getParam()).convertToRuleFormula();
            } else {
                return "\"" + p + "\"";
            }
        }).collect(Collectors.toList());
        return formulaName + "(" + String.join(",", list) + ")";
    }

    @Override
    public String convertToRuleFormula() {
        return convertToRuleFormula(this.getRuleName());
    }

    public String getRuleName() {
        // Uppercased with a fixed English locale so the rule name does not change with the default
        // locale, for example the Turkish dotless i.
        return this.getName().toUpperCase(Locale.ENGLISH);
    }

    @Override
    public void setCalcLevel(int calcLevel) {
        this.calcLevel = calcLevel;
    }

    @Override
    public int getCalcLevel() {
        return calcLevel;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    @Override
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    @Override
    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    @Override
    public List<Object> formatParam() {
        // This local list shadows the params field and collects one entry per parameter item, in
        // order.
        List<Object> params = new ArrayList<>();
        getParamList().forEach(pitem -> {
            Object p = pitem.getParam();
            // String expressions contribute their raw value, other non-null params their toString
            // text, and a null param an empty string, so the result has one entry for each
            // parameter item.
            if (p instanceof StringExpr) {
                params.add(((StringExpr) p).getValue());
            } else if (p != null) {
                params.add(p.toString());
            } else {
                params.add("");
            }
        });
        return params;
    }

    /**
     * 该参数下可接受表达式形式的参数
     *
     * @param index
     * @return
     */
    public boolean iSParamCanAccExp(int index) {
        // By default no parameter position accepts an expression; subclasses such as IFERROR
        // override this per index.
        return false;
    }

    @Override
    public boolean isPeriodInFormula() {
        return periodInFormula;
    }

    @Override
    public void setPeriodInFormula(boolean periodInFormula) {
        this.periodInFormula = periodInFormula;
    }

    /**
     * 加真正参数项
     *
     * @param param
     * @return
     */
    public Formula paramItem(Object param) {
        // Lazily creates the list so parameters can be appended to a formula that was never
        // initialised; returns this for chaining.
        if (this.params == null) {
            initParam(new ParamList());
        }
        params.add(new ParamItem(param));
        return this;
    }

    public boolean notWrapperQuote(ParamItem p) {
        // True for parameter kinds that are rendered without surrounding quotes: numbers, numeric
        // and integer expressions, booleans and StringBuilder content.
        return p.getParam() instanceof Number || p.getParam() instanceof NumberExpr ||
                p.getParam() instanceof IntExpr || p.getParam() instanceof Boolean ||
                p.getParam() instanceof StringBuilder;
    }

}
