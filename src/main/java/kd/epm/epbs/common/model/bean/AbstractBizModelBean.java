/*
 * Base of business model beans: keeps the model's type, cube and data source and its fields by
 * number, for subclasses to fill. The type tests combine type with extMulti and dataSourceType, so
 * a model counts as extended or MDDX only when it is also multidimensional. Fields sit in a
 * LinkedHashMap, so they come back in the order they were added. The collection and map getters
 * hand out copies, so callers cannot change the model's fields through them.
 */
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;

/**
 * A business model (epbs_bizmodel row) with its fields by number. A multidimensional model
 * stores in a cube (getCube); an extended one keeps extension fields beside the cube. A relation
 * model stores in a table.
 */
public abstract class AbstractBizModelBean<T extends IBaseBizModelDim> extends BaseBean {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults: a relation model on the MDD data source, not extended, until a subclass sets
     * otherwise.
     */
    protected BizModelTypeEnum type = BizModelTypeEnum.RELATION;
    protected boolean extMulti;
    protected String cube;
    protected DataSourceTypeEnum dataSourceType = DataSourceTypeEnum.MDD;
    protected final Map<String, T> dimMap = new LinkedHashMap<>();

    public String getCube() {
        return cube;
    }

    public DataSourceTypeEnum getDataSourceTypeEnum() {
        return dataSourceType;
    }

    public boolean isMultiModel() {
        return type == BizModelTypeEnum.MUITL;
    }

    public boolean isRelationModel() {
        return type == BizModelTypeEnum.RELATION;
    }

    public boolean isExtMultiModel() {
        return isMultiModel() && extMulti;
    }

    public boolean isMultiAndNotExtModel() {
        return isMultiModel() && !extMulti;
    }

    /** A multidimensional model with a measure per metric field. */
    public boolean isMddx() {
        return isMultiModel() && dataSourceType == DataSourceTypeEnum.MDDX;
    }

    /** The field with this number, or null. */
    public T getBizModelDim(String number) {
        return number == null ? null : dimMap.get(number);
    }

    public Collection<T> getBizModelDimCollection() {
        return new ArrayList<>(dimMap.values());
    }

    public Map<String, T> getBizModelDimMap() {
        return new LinkedHashMap<>(dimMap);
    }
}
