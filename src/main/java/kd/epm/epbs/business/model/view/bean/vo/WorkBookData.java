/*
 * Carries one uploaded workbook through an import. The rows are fixed when the object is built.
 * The header, the matched template and the validation result are set later by the steps that
 * produce them, so their getters return null until those steps run.
 */
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

/**
 * The rows read from one uploaded workbook (cell texts by column index), its header row, the template it was
 * checked against, and what the import's validation found.
 */
public class WorkBookData {

    /**
     * Stored as given, not copied, so changes the caller makes to the list show through getRows.
     */
    private final List<Map<Integer, String>> rows;
    /**
     * Header cells by column index, in the same form as each row.
     */
    private Map<Integer, String> headMap;
    private ImportEntity importHead;
    private ValidResult<String> validResult;

    public WorkBookData(List<Map<Integer, String>> rows) {
        this.rows = rows;
    }

    public List<Map<Integer, String>> getRows() {
        return rows;
    }

    public Map<Integer, String> getHeadMap() {
        return headMap;
    }

    public void setHeadMap(Map<Integer, String> headMap) {
        this.headMap = headMap;
    }

    public ImportEntity getImportHead() {
        return importHead;
    }

    public void setImportHead(ImportEntity importHead) {
        this.importHead = importHead;
    }

    public ValidResult<String> getValidResult() {
        return validResult;
    }

    public void setValidResult(ValidResult<String> validResult) {
        this.validResult = validResult;
    }
}
