/*
 * Holds the id, number and localized name of a view as a serializable bean. Every field is a plain
 * get/set pair with no checks, so a new instance starts with id 0 and a null number and name.
 */
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A view of a dimension as a dimension carries it.
 */
public class EpmView implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private ILocaleString name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }
}
