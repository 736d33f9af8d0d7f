/*
 * Map step that checks a row's values against their declared types without changing them; the
 * result is one flag for each row.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;

/**
 * Writes whether every param's value converts to the param's type to the alias column.
 */
public class CheckConvertMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    public CheckConvertMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName) {
        super(inMeta, express, outMeta, jobName);
    }

    @Override
    public RowX process(RowX rowX) {
        boolean ok = true;
        if (express.getParams() != null) {
            for (FuncParam p : express.getParams()) {
                try {
                    // The converted value is thrown away; only whether the conversion throws
                    // matters.
                    p.getType().convertValue(getValue(p, rowX, mapEnv));
                } catch (RuntimeException e) {
                    ok = false;
                }
            }
        }
        return buildRowX(ok, rowX);
    }
}
