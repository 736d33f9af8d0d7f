/*
 * One upgrade action; excute runs it and reports success or failure in its result.
 */
package kd.epm.epbs.common;

import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * An upgrade step the host runs once; the result tells whether it succeeded.
 */
public interface IUpgrade {

    EpbsOperationResult excute();
}
