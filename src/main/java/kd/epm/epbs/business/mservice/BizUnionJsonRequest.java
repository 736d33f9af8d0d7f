/*
 * A union or join query carried as a JSON data-engine job, plus the function environments it
 * reads. Its row layout is taken from the selected fields when there are any. Otherwise it is left
 * to the job's own output.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;

/**
 * A union/join query given as a data-engine job in JSON, with the environments the job reads.
 */
public class BizUnionJsonRequest extends BizDataModelRequest {

    private static final long serialVersionUID = 1L;

    private String json;
    private List<FuncEnv> envs;

    /** An empty request, filled from JSON by its setters. */
    public BizUnionJsonRequest() {
        super();
    }

    public BizUnionJsonRequest(String json) {
        super();
        this.json = json;
    }

    /**
     * The selected fields untyped, or null without selects (the job's output layout is used then).
     */
    @Override
    public RowMeta buildRowMeta(boolean withSysMetric) {
        if (null == selects || selects.isEmpty()) {
            return null;
        }
        List<Field> fields = new ArrayList<>(selects.size());
        for (SelectField f : selects) {
            // The alias falls back to the name when it is null or empty. For example, field "amt"
            // with alias "" gives both name and alias "amt".
            String alias = null == f.getAlias() || f.getAlias().isEmpty() ? f.getName() : f.getAlias();
            // Every column is typed AnyType, so the layout fixes no column type and keeps the
            // selected order.
            fields.add(new Field(f.getName(), alias, DataType.AnyType, true));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public List<FuncEnv> getEnvs() {
        return envs;
    }

    public void setEnvs(List<FuncEnv> envs) {
        this.envs = envs;
    }
}
