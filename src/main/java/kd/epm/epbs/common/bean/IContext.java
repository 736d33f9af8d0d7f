package kd.epm.epbs.common.bean;

import java.io.Serializable;

/**
 * The context a plugin provider hands to the page it sends a message to.
 */
public interface IContext<T> extends Serializable {
}
