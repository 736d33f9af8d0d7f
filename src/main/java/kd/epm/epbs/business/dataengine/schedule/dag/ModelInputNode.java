/*
 * A database input whose SQL is built from the data model's table when none is configured.
 * buildAlgoInput builds it first and then hands over to DbInputNode for placeholder expansion and
 * key choice.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.Map;

import kd.bos.algo.Input;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Reads the table of a data model (epdm_datamodel): without SQL of its own, all layout fields of the model's
 * table; a "condition" in the link config is appended as the WHERE clause.
 */
public class ModelInputNode extends DbInputNode {

    private static final long serialVersionUID = 1L;

    private long model;
    private Map<String, Object> linkCfg;

    public void buildSql() {
        // A configured SQL wins. A built SQL is stored back in the field, so later calls skip the
        // model query.
        if (StringUtils.isNotEmpty(sql)) {
            return;
        }
        DynamicObject dm = QueryServiceHelper.queryOne("epdm_datamodel", "id,table",
                new QFilter[]{new QFilter("id", "=", model)});
        // Throws when the model row is missing or its table is empty.
        if (dm == null || StringUtils.isEmpty(dm.getString("table"))) {
            throw new KDBizException("Data model " + model + " has no table.");
        }
        // Example: table t with condition "year=2" gives "select $SELECT_FIELDS from t where
        // year=2". The condition text is appended exactly as given.
        sql = "select $SELECT_FIELDS from " + dm.getString("table");
        Object condition = linkCfg == null ? null : linkCfg.get("condition");
        if (condition != null && StringUtils.isNotEmpty(condition.toString())) {
            sql += " where " + condition;
        }
    }

    @Override
    public Input buildAlgoInput() {
        buildSql();
        return super.buildAlgoInput();
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public Map<String, Object> getLinkCfg() {
        return linkCfg;
    }

    public void setLinkCfg(Map<String, Object> linkCfg) {
        this.linkCfg = linkCfg;
    }
}
