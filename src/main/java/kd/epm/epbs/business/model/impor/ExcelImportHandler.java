/*
 * Base for workbook imports. A subclass receives its context at construction, reads it through
 * getContext, and implements execute to turn the parsed workbook rows into records.
 */
package kd.epm.epbs.business.model.impor;

import java.util.List;

import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;

/**
 * Imports the workbooks its context reads: each import kind says what its rows become.
 */
public abstract class ExcelImportHandler<T, C extends ImportContext<T>> {

    private final C context;

    protected ExcelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    /**
     * Imports the rows of the workbooks, leaving each workbook's validation result on it.
     */
    public abstract void execute(List<WorkBookData> workBookDataList);
}
