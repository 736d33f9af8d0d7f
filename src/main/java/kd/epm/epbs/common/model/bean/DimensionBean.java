package kd.epm.epbs.common.model.bean;

/**
 * A dimension of a model (epbs_dimension row).
 */
public class DimensionBean extends BaseDimensionBean {

    private static final long serialVersionUID = 1L;

    public DimensionBean(Long id, String number) {
        super(id, number);
    }
}
