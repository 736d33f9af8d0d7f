/*
 * Holds validation messages keyed by row. The map is null until it is set and is stored as given.
 */
package kd.epm.epbs.business.model.view.valid;

import java.io.Serializable;
import java.util.Map;

/**
 * What validation found for one imported workbook: a message per row key.
 */
public class ValidResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are strings; the value type is T, e.g. String in WorkBookData.
     */
    private Map<String, T> validResultMap;

    public Map<String, T> getValidResultMap() {
        return validResultMap;
    }

    public void setValidResultMap(Map<String, T> validResultMap) {
        this.validResultMap = validResultMap;
    }
}
