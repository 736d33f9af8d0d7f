/*
 * Exposes only a code, which OlapAuditService writes into the audit information as opTarget.
 */
package kd.epm.epbs.business.log;

/**
 * The kind of object an OLAP-logged operation worked on; the code is what the log keeps.
 */
public interface IOlapOpTarget {

    String getCode();
}
