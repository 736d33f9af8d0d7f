package kd.epm.epbs.business.computing.fel.context;

/**
 * Variables of an evaluation: get(name) and set(name, value).
 */
public interface FelContext extends com.greenpineyu.fel.context.FelContext {
}
