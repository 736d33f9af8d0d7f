/*
 * Carries the outcome of a delete by field values: the index and field it ran on, plus two int
 * counts, valuesCount and deleted. Both counts read 0 when unset, so a 0 alone cannot tell an
 * empty result from a missing one.
 */
package kd.epm.epbs.business.es.model;

import java.io.Serializable;

/**
 * How many documents a delete by field values removed.
 */
public class DeleteByFieldResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indexName;
    private String fieldName;
    private int valuesCount;
    private int deleted;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getValuesCount() {
        return valuesCount;
    }

    public void setValuesCount(int valuesCount) {
        this.valuesCount = valuesCount;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
