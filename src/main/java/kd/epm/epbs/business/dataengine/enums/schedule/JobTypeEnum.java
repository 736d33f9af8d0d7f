/*
 * A JobWrapper keeps its kind, but plants a JoinDAGTree for every kind.
 */
package kd.epm.epbs.business.dataengine.enums.schedule;

/**
 * Job kinds; each is planted as a DAG of inputs, transfers and outputs.
 */
public enum JobTypeEnum {
    JOIN, LINKED, QUERY
}
