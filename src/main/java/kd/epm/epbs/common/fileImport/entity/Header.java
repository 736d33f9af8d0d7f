/*
 * Holds one column key of an import template, fixed once built. It is Serializable so that an
 * ImportEntity holding it can be serialized.
 */
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

/**
 * One column of an import template: the column's key (its field number) as the header row shows it.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String columnNum;

    public Header(String columnNum) {
        this.columnNum = columnNum;
    }

    public String getColumnNum() {
        return columnNum;
    }
}
