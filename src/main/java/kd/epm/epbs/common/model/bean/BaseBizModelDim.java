/*
 * Base of business model fields: holds a field's dimension link, data type, storage and flags, and
 * looks up its members through the model's caches. A dimensionId of 0 means the field has no
 * dimension, and member lookups then return null or an empty list. Member lookups go through
 * getViewIds, which falls back to the dimension's default view when no view ids are set. They read
 * the member cache kept for the cache's model and this dimension.
 */
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.olap.metadata.OlapDataTypes;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** State and member lookups shared by the fields of a business model. */
public abstract class BaseBizModelDim extends BaseBean implements IBizModelDim {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization; every method that goes through getModelCache
     * needs it.
     */
    protected transient BizModelBean bizModel;
    protected long dimensionId;
    /**
     * Defaults: a stored string field of a normal dimension type, enabled and not required.
     */
    protected BizModelErDataTypeEnum dataType = BizModelErDataTypeEnum.STRING;
    protected MDDimTypeEnum mdDimType = MDDimTypeEnum.NORMAL;
    protected BizModelStorageTypeEnum storageType = BizModelStorageTypeEnum.STORED;
    protected boolean metric;
    protected Boolean enable = Boolean.TRUE;
    protected Boolean mustInput = Boolean.FALSE;
    protected int fieldSize;
    protected long enumId;
    protected List<Long> viewIds = new ArrayList<>();

    protected BaseBizModelDim(BizModelBean bizModel) {
        this.bizModel = bizModel;
    }

    protected EpbsModelCache getModelCache() {
        return bizModel.getModelCache();
    }

    @Override
    public long getBizModelId() {
        return bizModel.getId();
    }

    @Override
    public long getDimensionId() {
        return dimensionId;
    }

    @Override
    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    @Override
    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dataType.getDbFieldDateTypeEnum();
    }

    /**
     * Keep this in step with getField. LONG differs between the two: a LONG field is integer in
     * the cube but LongType in a data set, while NUMBER, CURRENCY and RATIO are decimal in both.
     */
    @Override
    public OlapDataTypes getOlapDataType() {
        switch (dataType) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
                return OlapDataTypes.decimal;
            case INTEGER:
            case LONG:
                return OlapDataTypes.integer;
            case DATETIME:
                return OlapDataTypes.datetime;
            default:
                return OlapDataTypes.string;
        }
    }

    @Override
    public Field getField() {
        DataType type;
        switch (dataType) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
                type = DataType.BigDecimalType;
                break;
            case INTEGER:
                type = DataType.IntegerType;
                break;
            case LONG:
                type = DataType.LongType;
                break;
            case DATETIME:
                type = DataType.TimestampType;
                break;
            default:
                type = DataType.StringType;
                break;
        }
        return new Field(number, type);
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        return mdDimType;
    }

    @Override
    public BizModelStorageTypeEnum getBizModelStorageType() {
        return storageType;
    }

    @Override
    public boolean isMetric() {
        return metric;
    }

    @Override
    public boolean isDynamicCalcMetric() {
        // Needs both conditions: a field that is not a metric never counts, even with DYNAMIC_CALC
        // storage.
        return metric && storageType == BizModelStorageTypeEnum.DYNAMIC_CALC;
    }

    @Override
    public Boolean getEnable() {
        return enable;
    }

    @Override
    public Boolean getMustInput() {
        return mustInput;
    }

    @Override
    public int getFieldSize() {
        return fieldSize;
    }

    @Override
    public long getEnumId() {
        return enumId;
    }

    @Override
    public String getDbFieldName() {
        // Locale.ENGLISH keeps lower-casing free of locale rules such as the Turkish dotted i; for
        // example, "FAmount" gives "famount".
        return number == null ? null : number.toLowerCase(java.util.Locale.ENGLISH);
    }

    @Override
    public DimensionBean getDimensionBean() {
        return dimensionId == 0 ? null : getModelCache().getDimensionById(dimensionId);
    }

    @Override
    public DimTypeEnum getDimType() {
        return dimensionId == 0 ? null : getDimensionBean().getDimType().getDimTypeEnum();
    }

    @Override
    public List<Long> getViewIds() {
        // Falls back only when no views are set and a dimension exists. It then uses the
        // dimension's default view, found by the dimension's number, or an empty list when there
        // is none.
        if (viewIds.isEmpty() && dimensionId != 0) {
            ViewBean view = getModelCache().getDefaultView(getDimensionBean().getNumber());
            return view == null ? Collections.emptyList() : Collections.singletonList(view.getId());
        }
        return viewIds;
    }

    @Override
    public MemberBean getMember(String number) {
        if (dimensionId == 0 || number == null) {
            return null;
        }
        // The cache is per model and dimension. The views are tried in order, and the first view
        // that has the number wins.
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(getModelCache().getModel().getId(), dimensionId);
        for (Long viewId : getViewIds()) {
            MemberBean member = cache.getMember(viewId, number);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    @Override
    public List<MemberBean> getMembers() {
        // Members of every view are joined in view order, so a member listed by two views appears
        // once for each.
        return dimensionId == 0 ? Collections.emptyList()
                : members(EpbsMemberCacheHelper.get(getModelCache().getModel().getId(), dimensionId));
    }

    @Override
    public List<MemberBean> getMembersNoCache() {
        // Same as getMembers, but reads the cache returned by getCacheClearThreadOnlyForBuildModel
        // instead of the one from EpbsMemberCacheHelper.get.
        return dimensionId == 0 ? Collections.emptyList()
                : members(EpbsMemberCacheHelper.getCacheClearThreadOnlyForBuildModel(getModelCache().getModel().getId(), dimensionId));
    }

    private List<MemberBean> members(EpbsMemberCache cache) {
        List<MemberBean> list = new ArrayList<>();
        for (Long viewId : getViewIds()) {
            list.addAll(cache.getViewMembers(viewId));
        }
        return list;
    }

    @Override
    public MemberBean getDefaultMember() {
        DimensionBean dimension = getDimensionBean();
        // Null when there is no dimension; otherwise the member whose number is the dimension's
        // default member number, found through getMember.
        return dimension == null ? null : getMember(dimension.getDefaultMemberNumber());
    }

    @Override
    public boolean isFromDomain() {
        // Defaults for subclasses to override: a base field is neither from a domain nor a
        // consolidation entity dimension.
        return false;
    }

    @Override
    public boolean isConsolidationEntityDim() {
        return false;
    }
}
