/*
 * Map step that builds one text for each row from several values, with an optional separator.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

/**
 * Writes the params' values joined into one text (null as empty) to the alias column; the express text, when
 * given, separates them. Other columns are copied by name.
 */
public class ConcatMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    public ConcatMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        StringBuilder sb = new StringBuilder();
        // No params give an empty text, not null.
        FuncParam[] params = express.getParams() == null ? new FuncParam[0] : express.getParams();
        for (int i = 0; i < params.length; i++) {
            // The separator goes only between values. For example, params A, B and C with express
            // "-" give "A-B-C", and a null express joins them directly as "ABC".
            if (i > 0 && express.getExpress() != null) {
                sb.append(express.getExpress());
            }
            Object v = getValue(params[i], rowX, mapEnv);
            // A null value still takes its place, so A, null and C with "-" give "A--C".
            sb.append(v == null ? "" : v);
        }
        return buildRowX(sb.toString(), rowX);
    }
}
