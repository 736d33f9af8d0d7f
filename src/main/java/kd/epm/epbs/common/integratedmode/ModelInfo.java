/*
 * Holds the number and name of an exported combo model; both stay null until set.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * Number and name of an exported combo model.
 */
public class ModelInfo {
    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
