/*
 * A variant of the database input that reaches an external database through the link config
 * instead of a route.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.epbs.business.dataengine.computing.inputs.JdbcInput;

/**
 * A SELECT on an external database reached over JDBC with the link config (dbType, host, port, db, user, pwd).
 */
public class JdbcInputNode extends DbInputNode {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> linkCfg;

    @Override
    public Input buildAlgoInput() {
        // Expands the placeholder as the parent does, but ignores algoKey and route and gives a
        // UNION no special handling.
        String s = sql.replace("$SELECT_FIELDS", String.join(",", rowMeta.getFieldNames()));
        return new JdbcInput(linkCfg, s, params, rowMeta);
    }

    public Map<String, Object> getLinkCfg() {
        return linkCfg;
    }

    public void setLinkCfg(Map<String, Object> linkCfg) {
        this.linkCfg = linkCfg;
    }
}
