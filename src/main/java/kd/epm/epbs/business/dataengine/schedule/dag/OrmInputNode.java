/*
 * Reads entity rows through OrmInput from the entity name, the field list, the filters and the
 * layout, each passed as set.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.algo.Input;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.inputs.OrmInput;

/**
 * Entity rows read through the ORM: the entity, its selected fields and the filters.
 */
public class OrmInputNode extends InputNode {

    private static final long serialVersionUID = 1L;

    private String entityName;
    private String selectFields;

    /**
     * Filters are never read from JSON and must be set in code with setFilters before
     * buildAlgoInput. Otherwise OrmInput receives null.
     */
    @JSONField(deserialize = false)
    private QFilter[] filters;

    @Override
    public Input buildAlgoInput() {
        return new OrmInput(entityName, selectFields, filters, rowMeta);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    @JSONField(deserialize = false)
    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
}
