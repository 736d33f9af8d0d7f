/*
 * An immutable value whose id, number and name come only from the base bean.
 */
package kd.epm.epbs.common.model.bean;

/** One value of an enum field type: its key (number) and its display name. */
public class EnumValueBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public EnumValueBean(Long id, String number, String name) {
        super(id, number, name);
    }
}
