/*
 * Immutable holder of one member number, set in the constructor and only read afterwards.
 */
package kd.epm.epbs.business.formula.model;

import java.io.Serializable;

/**
 * The member chosen for a common dimension.
 */
public class CalMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    public CalMember(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
