/*
 * Holds the settings of a database stream input as a serializable bean: the select list, the
 * table, the condition text and the parameter list. The no-argument constructor and the setters
 * let a JSON library fill it, and the full constructor builds it in code. Values are stored as
 * given; nothing here checks or combines them.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.List;

/**
 * Param of a database stream input: the columns, the table, the condition and its parameters.
 */
public class DbStreamInputSourceEntityParam extends InputSourceParamEntity {

    private static final long serialVersionUID = 1L;

    private String selects;
    private String table;
    private String condition;
    private List<ParamEntity> params;

    public DbStreamInputSourceEntityParam() {
    }

    /**
     * Stores the arguments as they are, nulls included, and keeps the same list instance.
     */
    public DbStreamInputSourceEntityParam(String selects, String table, String condition, List<ParamEntity> params) {
        this.selects = selects;
        this.table = table;
        this.condition = condition;
        this.params = params;
    }

    public String getSelects() {
        return selects;
    }

    public void setSelects(String selects) {
        this.selects = selects;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<ParamEntity> getParams() {
        return params;
    }

    public void setParams(List<ParamEntity> params) {
        this.params = params;
    }
}
