/*
 * Map step that measures the text length of one value in each row.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * Writes the text length of the first param's value (0 for null) to the alias column; other columns are copied by
 * name.
 */
public class LenMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    public LenMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        Object v = express.getParams() == null || express.getParams().length == 0 ? null
                : getValue(express.getParams()[0], rowX, mapEnv);
        // The length comes from toString, so a number counts its characters; for example, the
        // Integer 1234 gives 4. Params after the first are ignored.
        return buildRowX(v == null ? 0 : v.toString().length(), rowX);
    }
}
