/*
 * Defines the engine contract against this module's context and function types. FelEngineImpl
 * implements it, and instance is one FelEngineImpl.
 */
package kd.epm.epbs.business.computing.fel;

import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.function.Function;

/**
 * Expression engine: parses and evaluates FEL text against a context of variables and named
 * functions.
 */
public interface FelEngine {

    /**
     * One engine shared by every caller.
     */
    FelEngine instance = new FelEngineImpl();

    /**
     * Evaluates with the engine's own context.
     */
    Object eval(String expression);

    Object eval(String expression, FelContext context);

    /**
     * The context eval(expression) works on, so with instance every caller sees the variables any
     * other caller puts there.
     */
    FelContext getContext();

    void setContext(FelContext context);

    /**
     * A function of the same name (case ignored) replaces the earlier one.
     */
    void addFun(Function fun);
}
