/*
 * Carries one export or import request between the task parameters (JSON, read and written with
 * fastjson) and the division services. The export reads entityNumber and fields, and the import
 * reads entityNumber and workBookData.
 */
package kd.epm.epbs.business.bd.manage.task.dto;

import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A base-data export ("export": the fields of an entity's rows into a workbook) or import (the rows of an
 * uploaded workbook into the entity, matched by number).
 */
public class DivisionBaseDataInput {

    private String type;
    private String entityNumber;
    private List<String> fields;
    private String workBookData;
    /**
     * Runtime only: both accessors are excluded from JSON in both directions, so the task
     * parameters never carry it and a freshly read input has it null.
     */
    private Workbook workBook;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The exported fields, in column order. */
    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /** The URL of the uploaded workbook to import, in the temporary file cache. */
    public String getWorkBookData() {
        return workBookData;
    }

    public void setWorkBookData(String workBookData) {
        this.workBookData = workBookData;
    }

    /** The workbook being written or read, so that a task that fails can close it. */
    @JSONField(serialize = false, deserialize = false)
    public Workbook getWorkBook() {
        return workBook;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setWorkBook(Workbook workBook) {
        this.workBook = workBook;
    }
}
