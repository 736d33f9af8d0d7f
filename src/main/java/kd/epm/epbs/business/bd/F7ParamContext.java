package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * Parameters of a model picker: the app it is opened from, the entity listing the models and the
 * models the user may pick.
 */
public abstract class F7ParamContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private AppTypeEnum srcAppType;

    public AppTypeEnum getSrcAppType() {
        return srcAppType;
    }

    public void setSrcAppType(AppTypeEnum srcAppType) {
        this.srcAppType = srcAppType;
    }

    /** The entity the models are listed from. */
    public abstract String getModelEntityNumber();

    /** The ids of the models the user may pick. */
    public abstract Collection<Long> getEffectiveModelIds();

    /** Keeps the models the user may pick. */
    public QFilter genQFilter() {
        return new QFilter("id", "in", getEffectiveModelIds());
    }
}
