/*
 * A dimension bean that adds the owning model's id and the dimension's short number to id, number
 * and name; both are final and set only by the constructor.
 */
package kd.epm.epbs.common.model.bean;

/** A dimension of a model, with its short number. */
public class BaseDimensionBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    protected final long modelId;
    protected final String shortNumber;

    public BaseDimensionBean(long modelId, Long id, String number, String name, String shortNumber) {
        super(id, number, name);
        this.modelId = modelId;
        this.shortNumber = shortNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
