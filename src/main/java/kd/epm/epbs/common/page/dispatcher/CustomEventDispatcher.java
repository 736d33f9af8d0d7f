package kd.epm.epbs.common.page.dispatcher;

import java.io.Serializable;

/**
 * Delivers a page command as a custom event of the target page.
 */
public class CustomEventDispatcher implements Serializable {

    private static final long serialVersionUID = 1L;
}
