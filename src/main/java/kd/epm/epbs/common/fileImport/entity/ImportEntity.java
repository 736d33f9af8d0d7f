/*
 * Carries an import or export template's settings as a serializable bean; callers fill it through
 * the setters.
 */
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;
import java.util.Map;

/**
 * An import or export template: its names and its columns, keyed by column index as text ("0", "1", ...).
 */
public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean showNumberRow;
    private String templateName;
    private String sheetTitle;
    /**
     * The setter stores the map itself, not a copy, so a caller's later changes to it show through
     * getSheetHeaderMap. The map must be serializable too for the entity to serialize.
     */
    private Map<String, Header> sheetHeaderMap;

    public void setShowNumberRow(boolean showNumberRow) {
        this.showNumberRow = showNumberRow;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }
}
