/*
 * A parsed expression node that is itself an Expression and exposes its child nodes, which
 * CommonFunction evaluates as arguments.
 */
package kd.epm.epbs.business.computing.fel.parser;

import java.util.List;

import kd.epm.epbs.business.computing.fel.Expression;

/**
 * A node of a parsed expression; toString gives its source text.
 */
public interface FelNode extends Expression {

    List<FelNode> getChildren();
}
