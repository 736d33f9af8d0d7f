/*
 * Holds the one mapping shared by a relational-model operation: field number to converted table
 * column. The map keeps insertion order, and the getter returns the live map, so whoever converts
 * a field records into it directly.
 */
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared information of a relational-model operation: the field numbers mapped to the table columns
 * they were converted to.
 */
public class RdComInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> fieldMapping = new LinkedHashMap<>();

    /** Field number to column name; conversions record into it. */
    public Map<String, String> getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(Map<String, String> fieldMapping) {
        this.fieldMapping = fieldMapping;
    }
}
