/*
 * Exposes only a code, which OlapAuditService writes into the audit information as opType.
 */
package kd.epm.epbs.business.log;

/**
 * An operation kind recorded in OLAP logs (e.g. save, import, rule); the code is what the log keeps.
 */
public interface IOlapOpType {

    String getCode();
}
