/*
 * Map step that evaluates an arithmetic formula for each row. FourFundamentalRules first fills the
 * formula text with the row's values and the env, then calculates it, and the result goes into the
 * output row. process decides what happens when either stage throws.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.funcs.FourFundamentalRules;

/**
 * Calculates the express's arithmetic over the params' values and writes the result to the alias column; other
 * columns are copied by name. A failed calculation gives null there when exceptions are ignored, else it throws.
 */
public class ColasmdMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    protected final FourFundamentalRules rules;
    protected final boolean ignoreException;

    public ColasmdMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName,
                              boolean ignoreException) {
        super(inRowMeta, express, outRowMeta, jobName);
        // The rules object is built once on the input layout and shared by every row this function
        // processes.
        this.rules = new FourFundamentalRules(getInRowMeta());
        this.ignoreException = ignoreException;
    }

    @Override
    public RowX process(RowX rowX) {
        try {
            return buildRowX(rowX, express.getParams());
        } catch (Exception e) {
            // When ignoreException is set, a failing row is still emitted with a null result, so
            // the row count does not change.
            if (ignoreException) {
                return buildRowX(null, rowX);
            }
            // The job name prefixes the message so the failing step can be told apart; the
            // original exception is not attached as the cause.
            throw new KDBizException(jobName + ": " + e.getMessage());
        }
    }

    /**
     * Protected, so a subclass can change how the formula is built or evaluated and still get the
     * error handling in process.
     */
    protected RowX buildRowX(RowX rowX, FuncParam[] params) throws Exception {
        String text = rules.buildExpress(rowX, getMapEnv(), params, express.getExpress());
        return buildRowX(rules.calculate(text), rowX);
    }
}
