/*
 * Map step that fills output columns from scripts. Each row is first copied into the output
 * layout. Then every IF script whose alias names an output column computes that column's value
 * from the input row, with this function passed along for layout access.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.map.AbsMapFunction;
import kd.epm.epbs.common.database.RowMetaPlus;

/**
 * Copies the columns by name, then writes each script's value (IF scripts) to the script's alias column.
 */
public class ScriptMapFunction extends AbsMapFunction {

    private static final long serialVersionUID = 1L;

    private final List<ScriptExpress> scripts;
    private final RowMetaPlus inMetaPlus;

    public ScriptMapFunction(RowMeta inRowMeta, FuncExpress express, RowMeta outRowMeta, String jobName,
                             List<ScriptExpress> scripts) {
        super(inRowMeta, express, outRowMeta, jobName);
        this.scripts = scripts;
        // Built once here and exposed through getInMetaPlus, so scripts can reach the input layout
        // without rebuilding it for each row.
        this.inMetaPlus = RowMetaPlus.form(inRowMeta);
    }

    @Override
    public RowX process(RowX rowX) {
        RowX row = buildRowX(null, rowX, null);
        for (ScriptExpress s : scripts) {
            int idx = getIndexBy(s.getAlias(), outRowMeta);
            // A script with another name, or with an alias that is not an output column, leaves
            // the copied value in place. A new ScriptIf is created for each row and script.
            if (idx >= 0 && "IF".equalsIgnoreCase(s.getName())) {
                row.set(idx, new ScriptIf().exec(s, rowX, this));
            }
        }
        return row;
    }

    public RowMetaPlus getInMetaPlus() {
        return inMetaPlus;
    }
}
