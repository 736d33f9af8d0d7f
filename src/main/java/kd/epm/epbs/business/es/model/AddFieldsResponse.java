/*
 * Holds the index agent's report on adding fields: the index, a status and message, the number of
 * fields added, the skipped field names and the added fields as maps. All values are plain getters
 * and setters with no checks. addedCount is primitive and reads 0 when unset, while the lists read
 * null. Nothing here ties addedCount to the size of addedFields.
 */
package kd.epm.epbs.business.es.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The index agent's answer to adding fields.
 */
public class AddFieldsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indexName;
    private String status;
    private String message;
    private int addedCount;
    private List<String> skippedFields;
    private List<Map<String, Object>> addedFields;

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public List<String> getSkippedFields() {
        return skippedFields;
    }

    public void setSkippedFields(List<String> skippedFields) {
        this.skippedFields = skippedFields;
    }

    public List<Map<String, Object>> getAddedFields() {
        return addedFields;
    }

    public void setAddedFields(List<Map<String, Object>> addedFields) {
        this.addedFields = addedFields;
    }
}
