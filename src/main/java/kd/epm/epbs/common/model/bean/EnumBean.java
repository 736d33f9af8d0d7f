/*
 * Holds an enum type's values keyed by number, in the order they were added.
 */
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/** An enum field type of a model (epbs_enum_item row) with its values in entry order. */
public class EnumBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final Map<String, EnumValueBean> values = new LinkedHashMap<>();

    public EnumBean(Long id, String number, String name) {
        super(id, number, name);
    }

    public void addValue(EnumValueBean value) {
        // A value whose number is already present replaces the earlier one but keeps its first
        // position.
        values.put(value.getNumber(), value);
    }

    /** Value key to value, in entry order. */
    public Map<String, EnumValueBean> getEnumValueBeanMap() {
        // A copy, so callers can't add or remove values.
        return new LinkedHashMap<>(values);
    }
}
