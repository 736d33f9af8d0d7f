/*
 * Sets the contract every formula node follows. initParam loads parameters, and
 * convertToRuleFormula renders the node with its nested formulas as rule-engine text. After
 * evaluation, fillBack pulls this node's value out of the result map by getKey. The exception,
 * message and log accessors carry error and hint state for each formula alongside its value.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;

import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;

public interface IFormula {

    void initParam(ParamList params);

    /**
     * NormalFormula, RuleFormula and VFormula read the result under getKey and pass it to
     * setValue, and VFormula also maps a dash to 0.
     */
    void fillBack(Map<String, Object> result);

    <T> T getValue();

    void setValue(Object value);

    /**
     * 获取params中value映射的key，也是结果集中的key
     */
    String getKey();

    String getName();

    ParamList getParamList();

    boolean hasException();

    Exception getException();

    void setException(Exception exception);

    /**
     * NormalFormula and RuleFormula return this UUID from getKey, so it must be set before getKey
     * or fillBack is used.
     */
    void setUUID(String uuid);

    String getUUID();

    /**
     * 将解析解析成规则引擎公式,且携带key值格式为：NPV(bbb,ref(ddd))
     *
     */
    String convertToRuleFormula();


    /**
     * 设置计算层级
     *
     * @param calcLevel
     */
    void setCalcLevel(int calcLevel);


    /**
     * 获取计算层级
     */
    int getCalcLevel();


    /**
     * 设置公式名称
     *
     */
    default void setFormulaName(String fname) {

    }

    /**
     * 当前公式是否自定义处理ParamItem
     * <p>
     * 适用于特殊公式操作item时，使用setParamList()方法
     *
     */
    default boolean hasHandleParamItemBySelf(ParamItem p, int pIndex) {
        return false;
    }

    /**
     * AND, OR and IF override this to return true.
     */
    default boolean isExcelSupport() {
        return false;
    }


    /**
     * 获取Exception的错误信息
     *
     */
    String getExceptionMsg();

    /**
     * 设置Exception的错误信息
     *
     */
    void setExceptionMsg(String msg);

    /**
     * 获取整理的异常的日志
     *
     */
    String getLogMsg();

    /**
     * 设置整理的异常的日志
     */
    void setLogMsg(String msg);


    int getFloatParamIndex();

    void setFloatParamIndex(int index);


    /**
     * 提示信息
     */
    String getTipLogMsg();

    /**
     * 提示信息
     *
     * @param msg
     */
    void setTipLogMsg(String msg);


    /**
     * 公式引用时间
     */
    boolean isPeriodInFormula();


    void setPeriodInFormula(boolean periodInFormula);

}
