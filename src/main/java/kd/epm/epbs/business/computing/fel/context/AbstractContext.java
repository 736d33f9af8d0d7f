package kd.epm.epbs.business.computing.fel.context;

/**
 * A context whose subclass resolves each name in get(name).
 */
public abstract class AbstractContext extends com.greenpineyu.fel.context.AbstractContext implements FelContext {
}
