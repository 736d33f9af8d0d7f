/*
 * A contract for engine functions: each implementation gets the call's node and decides how, and
 * whether, to evaluate its argument children against the context.
 */
package kd.epm.epbs.business.computing.fel.function;

import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.parser.FelNode;

/**
 * A named function of the expression engine; node holds the unevaluated arguments.
 */
public interface Function {

    String getName();

    Object call(FelNode node, FelContext context);
}
