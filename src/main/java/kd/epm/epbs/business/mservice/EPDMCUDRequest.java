/*
 * A serializable request that carries only its action code, set through the constructor or the
 * setter.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

/**
 * One create/update/delete request on a relational data model; the action is "C", "U" or "D".
 */
public class EPDMCUDRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;

    public EPDMCUDRequest() {
    }

    public EPDMCUDRequest(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
