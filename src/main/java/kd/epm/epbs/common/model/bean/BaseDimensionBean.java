package kd.epm.epbs.common.model.bean;

/**
 * A dimension of a model.
 */
public class BaseDimensionBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    public BaseDimensionBean(Long id, String number) {
        super(id, number);
    }
}
