/*
 * Declares a serializable result type whose only member is its serial version id.
 */
package kd.epm.epbs.business.olap;

import java.io.Serializable;

/**
 * The outcome of the data-flow check of a cube save; no check rejects cells here.
 */
public class VerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
