/*
 * The simplest IOlapOpTarget: it returns the code it was built with, which may be null.
 */
package kd.epm.epbs.business.log.trace;

import kd.epm.epbs.business.log.IOlapOpTarget;

/**
 * An OLAP-logged operation target named by a plain code (e.g. the form id the operation came from).
 */
public class BaseOlapOpTarget implements IOlapOpTarget {

    private final String code;

    public BaseOlapOpTarget(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
