/*
 * Adapts the library's map-backed variable context to this package's FelContext interface and adds
 * no behaviour of its own.
 */
package kd.epm.epbs.business.computing.fel.context;

/**
 * Variables kept in a map; an unknown name gives null.
 */
public class MapContext extends com.greenpineyu.fel.context.MapContext implements FelContext {

    private static final long serialVersionUID = 1L;
}
