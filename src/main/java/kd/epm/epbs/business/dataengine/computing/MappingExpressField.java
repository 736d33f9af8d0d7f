/*
 * Values come only from the three-argument constructor. The no-argument one leaves name, alias and
 * field null, and there is no setter to fill them later.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

/**
 * A field a mapping takes from the matched cache row (field) into the output column alias.
 */
public class MappingExpressField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String field;

    public MappingExpressField() {
    }

    public MappingExpressField(String name, String alias, String field) {
        this.name = name;
        this.alias = alias;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getField() {
        return field;
    }
}
