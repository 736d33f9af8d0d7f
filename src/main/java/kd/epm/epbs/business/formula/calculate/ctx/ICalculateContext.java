/*
 * Single-method lookup of context values by string key for parameters.
 */
package kd.epm.epbs.business.formula.calculate.ctx;

/**
 * 计算时使用的上下文，用于配合参数使用
 */
public interface ICalculateContext {

    Object get(String key);
}
