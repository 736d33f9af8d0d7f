/*
 * Request body for adding fields to an index. The index name and the field maps are stored and
 * returned as the same objects, with no checks here.
 */
package kd.epm.epbs.business.es.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Fields to add to an existing index: each a map of name and type.
 */
public class AddFieldsRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indexName;
    private List<Map<String, Object>> fields;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public List<Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, Object>> fields) {
        this.fields = fields;
    }
}
