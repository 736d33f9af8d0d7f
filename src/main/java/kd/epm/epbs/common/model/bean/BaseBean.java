/*
 * Base of model beans, holding id, number and name; toString and getNameString return number and
 * name as stored, null included.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/** Id, number and name of a model object. */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long id;
    protected String number;
    protected String name;

    public BaseBean() {
    }

    public BaseBean(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getNameString() {
        return name;
    }

    /**
     * Printing or concatenating a bean shows its number, or the text "null" when the number is
     * unset.
     */
    @Override
    public String toString() {
        return number;
    }
}
