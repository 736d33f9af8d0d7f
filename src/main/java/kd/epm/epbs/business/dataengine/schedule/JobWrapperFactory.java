/*
 * Makes a new JobWrapper for the given type on every call; nothing is cached or shared between
 * callers.
 */
package kd.epm.epbs.business.dataengine.schedule;

import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;

/**
 * The job wrapper of a job type.
 */
public final class JobWrapperFactory {

    private JobWrapperFactory() {
    }

    public static JobWrapper factory(JobTypeEnum type) {
        return new JobWrapper(type);
    }
}
