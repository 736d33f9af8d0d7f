package kd.epm.epbs.common.model.bean;

/**
 * A model (epbs_model row): its number as shown to users and the number of the app it comes from.
 */
public class ModelBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private final String showNumber;
    private final String srcAppNum;

    public ModelBean(Long id, String number, String showNumber, String srcAppNum) {
        super(id, number);
        this.showNumber = showNumber;
        this.srcAppNum = srcAppNum;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSrcAppNum() {
        return srcAppNum;
    }
}
