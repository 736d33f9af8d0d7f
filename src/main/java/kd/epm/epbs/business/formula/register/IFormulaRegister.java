package kd.epm.epbs.business.formula.register;

/**
 * Found through ServiceLoader; called whenever a per-account registry is built.
 */
public interface IFormulaRegister {

    /**
     * 注册自定义函数
     * @param register 函数注册器
     */
    void register(FormulaRegister register);
}
