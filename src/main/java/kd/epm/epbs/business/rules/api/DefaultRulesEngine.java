/*
 * Adds nothing of its own: the constructor only passes the context up, so all engine behaviour
 * comes from AbstractRulesEngine.
 */
package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.core.ComputingContext;

/**
 * The script engine with the library, scale setting and global functions of AbstractRulesEngine.
 */
public class DefaultRulesEngine extends AbstractRulesEngine {

    public DefaultRulesEngine(ComputingContext ctx) {
        super(ctx);
    }
}
