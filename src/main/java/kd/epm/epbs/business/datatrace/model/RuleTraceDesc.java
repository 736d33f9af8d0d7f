/*
 * Plain serializable record of one rule step. Fields are set one by one and read back unchanged,
 * with only Java defaults: null strings and rowNum 0.
 */
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

/**
 * What a rule step did, kept as the description of its trace log: scope, expressions, code and line.
 */
public class RuleTraceDesc implements Serializable {

    private static final long serialVersionUID = 1L;

    private String scope;
    /**
     * The array is stored and returned as the same object, so a caller changing its elements
     * changes this description too.
     */
    private String[] exps;
    private String code;
    private int rowNum;

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String[] getExps() {
        return exps;
    }

    public void setExps(String[] exps) {
        this.exps = exps;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }
}
