/*
 * Turns a configured SQL query into a database job input. The field placeholder is expanded from
 * the layout, a key is chosen, and the SQL text decides between a plain DbInput and a
 * DbInputUnion.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.Locale;

import kd.bos.algo.Input;
import kd.bos.algo.input.DbInput;
import kd.epm.epbs.business.dataengine.computing.inputs.DbInputUnion;
import kd.epm.epbs.common.util.epdm.EtlUtil;

/**
 * A SELECT on a database route. "$SELECT_FIELDS" in the SQL stands for the layout's field names; a SQL with a
 * UNION is read part by part.
 */
public class DbInputNode extends InputNode {

    private static final long serialVersionUID = 1L;

    protected String sql;
    protected Object[] params;
    protected String algoKey;
    protected String route;

    @Override
    public Input buildAlgoInput() {
        // Needs rowMeta set first. Example: fields a and b turn "select $SELECT_FIELDS from t"
        // into "select a,b from t".
        String s = sql.replace("$SELECT_FIELDS", String.join(",", rowMeta.getFieldNames()));
        // Without an explicit key, the key is the first hash EtlUtil returns for the expanded SQL.
        String key = algoKey == null ? EtlUtil.hash(new String[]{s})[0] : algoKey;
        // Matches " union " with a space on each side, ignoring case. A UNION next to a line break
        // or a parenthesis is not matched and takes the plain path.
        if (s.toLowerCase(Locale.ROOT).contains(" union ")) {
            return new DbInputUnion(key, route, s, params, rowMeta);
        }
        return new DbInput(key, route, s, params, rowMeta);
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public void setAlgoKey(String algoKey) {
        this.algoKey = algoKey;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }
}
