/*
 * Holds one condition on a relation-model field as a name, a condition text and a list of values.
 */
package kd.epm.epbs.business.rules.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.epm.epbs.business.rules.enums.FieldConditionEnum;

/**
 * A condition on a relation-model field: name, condition text ("in", ">", "like" ...) and values.
 */
public class RelationDimensionFilterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String condition;
    private List<Object> values;

    public RelationDimensionFilterItem(String name, FieldConditionEnum condition, Object values) {
        // The enum's condition text is stored, not the enum itself.
        this(name, condition.getCondition(), values);
    }

    /** values is a collection of values, or one value. */
    public RelationDimensionFilterItem(String name, String condition, Object values) {
        this.name = name;
        this.condition = condition;
        this.values = new ArrayList<>();
        // A Collection is flattened one level into the new list, e.g. List.of(1, 2) gives [1, 2];
        // any other non-null value, arrays included, becomes a single element, and null gives an
        // empty list.
        if (values instanceof Collection) {
            this.values.addAll((Collection<?>) values);
        } else if (values != null) {
            this.values.add(values);
        }
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        // Replaces the list with the caller's own list, without the flattening the constructor
        // does.
        this.values = values;
    }
}
