/*
 * Adds no behaviour of its own: every argument, including the mapping expressions, goes unchanged
 * to MappingCacheMapFunction.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.MappingExpress;

/**
 * The cached-dataset mapping as rule steps use it.
 */
public class RuleMappingCacheMapFunction extends MappingCacheMapFunction {

    private static final long serialVersionUID = 1L;

    public RuleMappingCacheMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName,
                                       MappingExpress[] maps) {
        super(inMeta, express, outMeta, jobName, maps);
    }
}
