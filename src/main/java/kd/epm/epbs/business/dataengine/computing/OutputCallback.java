/*
 * A single-method callback, so a lambda can serve; the outputs map is keyed by node number as a
 * String.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.util.Map;

import kd.bos.algo.Output;
import kd.bos.algox.JobSession;

/**
 * Called once a job has committed, with its session and its outputs by output node number.
 */
@FunctionalInterface
public interface OutputCallback {

    void access(JobSession session, Map<String, Output> outputs);
}
