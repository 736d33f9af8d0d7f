package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/**
 * What every model object has: id and number.
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;

    public BaseBean(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
