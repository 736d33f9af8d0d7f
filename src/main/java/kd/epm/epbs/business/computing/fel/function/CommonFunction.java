/*
 * Adapts functions of argument values to the node-based Function interface. call(node, context)
 * evaluates each child node in the given context, collects the values in order and hands them to
 * the abstract call(Object[]). Subclasses therefore only ever see evaluated values.
 */
package kd.epm.epbs.business.computing.fel.function;

import java.util.List;

import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.parser.FelNode;

/**
 * A function of its argument values: the arguments are evaluated in order and passed to
 * call(Object[]); a call without arguments passes null.
 */
public abstract class CommonFunction implements Function {

    @Override
    public Object call(FelNode node, FelContext context) {
        List<FelNode> children = node.getChildren();
        Object[] args = null;
        if (children != null && !children.isEmpty()) {
            args = new Object[children.size()];
            for (int i = 0; i < args.length; i++) {
                // Each child is evaluated left to right against the same context, so any effects
                // on the context happen in argument order.
                args[i] = children.get(i).eval(context);
            }
        }
        return call(args);
    }

    public abstract Object call(Object[] arguments);
}
