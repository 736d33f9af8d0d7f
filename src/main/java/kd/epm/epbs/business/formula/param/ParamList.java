/*
 * Ordered list of ParamItem arguments that adds nothing to ArrayList.
 */
package kd.epm.epbs.business.formula.param;

import java.util.ArrayList;

public class ParamList extends ArrayList<ParamItem> {
    private static final long serialVersionUID = 1L;
}
