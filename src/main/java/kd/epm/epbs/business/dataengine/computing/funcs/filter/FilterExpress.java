/*
 * A FuncExpress extended with a parameterized condition, which ConditionFilterFunction turns into
 * a QFilter.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.filter;

import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * A filter express: a condition with "?" placeholders and the values that fill them, in order.
 */
public class FilterExpress extends FuncExpress {

    private static final long serialVersionUID = 1L;

    private String condition;
    /**
     * Starts as an empty array rather than null, so a condition without placeholders needs no
     * setup; setConditionParams can still set it to null.
     */
    private Object[] conditionParams = new Object[0];

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object[] getConditionParams() {
        return conditionParams;
    }

    public void setConditionParams(Object[] conditionParams) {
        this.conditionParams = conditionParams;
    }
}
