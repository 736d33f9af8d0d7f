/*
 * Holds the reply that lists an index's fields: the index name, a field count and a list of
 * FieldInfo, each giving a field's name, type and whether it can be searched as text or filtered
 * on. Both classes are plain serializable beans filled through setters, and nothing here ties
 * fieldCount to the size of fields.
 */
package kd.epm.epbs.business.es.model;

import java.io.Serializable;
import java.util.List;

/**
 * The fields of an index as the index agent lists them.
 */
public class GetIndexFieldsResponse implements Serializable {

    /**
     * Changing this value makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String indexName;
    private int fieldCount;
    /**
     * Null until setFields is called; the getter returns this same list, so edits made through it
     * change the reply.
     */
    private List<FieldInfo> fields;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    /** One field: name, type and whether it can be searched as text or filtered on. */
    public static class FieldInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private String type;
        private boolean searchable;
        private boolean filterable;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isSearchable() {
            return searchable;
        }

        public void setSearchable(boolean searchable) {
            this.searchable = searchable;
        }

        public boolean isFilterable() {
            return filterable;
        }

        public void setFilterable(boolean filterable) {
            this.filterable = filterable;
        }
    }
}
