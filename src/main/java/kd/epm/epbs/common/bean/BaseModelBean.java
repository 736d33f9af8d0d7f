/*
 * Adds a display number and the owning app's number to the base id, number and name. Both are set
 * at construction, and there are no setters. getAppTypeEnum looks the enum up from that number on
 * every call instead of storing it.
 */
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;

/** A model (epbs_model row): its numbers and the app that owns it (srcappnum). */
public class BaseModelBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, so subclasses can read or change these fields directly.
     */
    protected String showNumber;
    protected String srcAppNum;

    public BaseModelBean(Long id, String number, String name, String showNumber, String srcAppNum) {
        super(id, number, name);
        this.showNumber = showNumber;
        this.srcAppNum = srcAppNum;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSrcAppNum() {
        return srcAppNum;
    }

    /** Null when the owning app is not one of {@link AppTypeEnum}. */
    public AppTypeEnum getAppTypeEnum() {
        return AppTypeEnum.getByAppnumCanNull(srcAppNum);
    }
}
