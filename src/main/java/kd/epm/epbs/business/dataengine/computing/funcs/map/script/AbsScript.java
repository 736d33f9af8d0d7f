/*
 * Base class for row scripts. exec receives the script settings, the input row and the calling map
 * function, whose getInMetaPlus gives the input layout.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.script;

import java.io.Serializable;

import kd.bos.algox.RowX;

/**
 * A script of a script map step: computes one value of a row.
 */
public abstract class AbsScript implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract Object exec(ScriptExpress express, RowX rowX, ScriptMapFunction mapFunction);
}
