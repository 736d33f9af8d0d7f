/*
 * Abstract, serializable base for the picker's parameters. It stores the source app, the entity
 * number and the manager-only flag, and subclasses use them to answer which entity is listed,
 * which model ids qualify and what filter results. The setters must run before the abstract
 * methods are asked, since those read the fields.
 */
package kd.epm.epbs.business.bd;

import java.io.Serializable;
import java.util.Collection;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;

/**
 * What a picker of models may show: the models the current user may use, for the app that opens
 * the picker and the entity it is opened for. Kept serialized in the picker's parameters.
 */
public abstract class F7ParamContext implements Serializable {

    /**
     * Fixed, so a context serialized into the picker's parameters still reads back after
     * compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private AppTypeEnum srcAppType;
    private String entityNumber;
    /**
     * False by default, so a fresh context asks for permitted models as well as managed ones.
     */
    private boolean onlyManager;

    public AppTypeEnum getSrcAppType() {
        return srcAppType;
    }

    public void setSrcAppType(AppTypeEnum srcAppType) {
        this.srcAppType = srcAppType;
    }

    /** An app number that is not one of {@link AppTypeEnum} leaves no source app. */
    public void setSrcAppNum(String srcAppNum) {
        this.srcAppType = AppTypeEnum.getByAppnumCanNull(srcAppNum);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isOnlyManager() {
        return onlyManager;
    }

    /** Only models the user manages are shown. */
    public void setOnlyManager() {
        setOnlyManager(true);
    }

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    /** The entity the picker lists. */
    public abstract String getModelEntityNumber();

    /** Ids of the models the user manages. */
    public abstract Collection<Long> getLimitedModelIds();

    /** Ids of the models the user may pick. */
    public abstract Collection<Long> getEffectiveModelIds();

    /** The filter on the listed entity. */
    public abstract QFilter genQFilter();
}
