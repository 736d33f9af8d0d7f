/*
 * Builds the in-memory picture of one model when it is constructed: the model row, the map from
 * template to entity names, the dimensions with their types, and the views of those dimensions.
 * The entity map is loaded first because the dimension and view queries reach the model's own
 * tables through getMetaDataEntity. Business models load from BizModelFactory on first use, and
 * domains are built one at a time when asked for, then kept. Lookups by id throw on unknown ids,
 * while lookups by number return null.
 */
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFactory;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.sdk.epm.epbs.f7.member.IDimensionBean;

/**
 * One model as read from the entity store: the epbs_model row, the model's own entity numbers
 * (epbs_model_entity rows: template entity number to the model's entity number), its dimensions
 * (in "dseq" order) with their views, and, read on first use, its business models and domains.
 */
public class EpbsModelCache extends ModelCache {

    private final ModelBean model;
    /**
     * Template entity number to this model's entity number; it is filled before any other query so
     * that getMetaDataEntity can redirect them.
     */
    private final Map<String, String> entityMap = new HashMap<>();
    private final Map<Long, DimensionBean> dimensions = new LinkedHashMap<>();
    private final Map<Long, ViewBean> views = new LinkedHashMap<>();
    /**
     * Null until the first business-model lookup; bizModels() fills it once and later calls reuse
     * it.
     */
    private Map<Long, BizModelBean> bizModels;
    /**
     * Domain id to domain, kept by getBizModelDomainById; unknown ids are stored too, as empty
     * domains.
     */
    private final Map<Long, BizModelDomainBean> domains = new HashMap<>();

    EpbsModelCache(long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id,number,name,shownumber,srcappnum",
                new QFilter[]{new QFilter("id", "=", modelId)});
        // A missing model row is a business error, so no cache is ever built for an id that is not
        // stored.
        if (row == null) {
            throw new KDBizException(String.format("体系不存在：%s。", modelId));
        }
        model = new ModelBean(row.getLong("id"), row.getString("number"), row.getString("name"),
                row.getString("shownumber"), row.getString("srcappnum"));
        for (DynamicObject e : QueryServiceHelper.query("epbs_model_entity", "template,entity",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            // When two rows share a template, the later row overwrites the earlier one.
            entityMap.put(e.getString("template"), e.getString("entity"));
        }
        // Each dimension's dtypeid must name a stored dimension type; otherwise getDimTypeById
        // throws and the whole model load fails.
        DimTypeCacheHelper types = DimTypeCacheHelper.get();
        for (DynamicObject d : QueryServiceHelper.query(getMetaDataEntity("epbs_dimension"),
                "id,number,name,shortnumber,dtypeid,defaultmember", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            dimensions.put(d.getLong("id"), new DimensionBean(modelId, d.getLong("id"), d.getString("number"), d.getString("name"),
                    d.getString("shortnumber"), types.getDimTypeById(d.getLong("dtypeid")), d.getString("defaultmember")));
        }
        // Skipped for a model with no dimensions, so no in filter over an empty list is built; the
        // views then stay empty.
        if (!dimensions.isEmpty()) {
            for (DynamicObject v : QueryServiceHelper.query(getMetaDataEntity("epbs_struct_view"), ViewBean.FIELDS,
                    new QFilter[]{new QFilter("dimension", "in", new ArrayList<>(dimensions.keySet()))}, "number")) {
                views.put(v.getLong("id"), new ViewBean(v));
            }
        }
    }

    @Override
    public ModelBean getModel() {
        return model;
    }

    /** The model's own entity for a template entity number; the template itself when it has none. */
    public String getMetaDataEntity(String template) {
        // An unmapped template falls back to its own name; for example, epbs_dimension stays
        // epbs_dimension when the model has no row for it.
        return entityMap.getOrDefault(template, template);
    }

    /** The route of the database that holds the model's own tables (that of its app). */
    public DBRoute getAppDBRoute() {
        return DBRoute.of(model.getSrcAppNum());
    }

    /** Dimension id to dimension, in dimension order. */
    public Map<Long, DimensionBean> getDimensionMap() {
        // Returns a new map, so callers can change it without touching the cache; the dimension
        // beans themselves are shared.
        return new LinkedHashMap<>(dimensions);
    }

    /** The members the business model's fields of the dimension (by number) take, in all their views. */
    public Set<MemberBean> getBizModelAllDimMembers(long bizModelId, String dimensionNumber) {
        Set<MemberBean> set = new LinkedHashSet<>();
        BizModelBean bizModel = getBizModelById(bizModelId);
        DimensionBean dimension = getDimension(dimensionNumber);
        if (bizModel != null && dimension != null) {
            // Collects the members of every field bound to the dimension; the linked set drops
            // repeats by MemberBean equality and keeps first-seen order.
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(dimension.getId())) {
                set.addAll(dim.getMembers());
            }
        }
        return set;
    }

    public Collection<DimensionBean> getDimensions() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public Collection<IDimensionBean> getDimensionCollection() {
        return new ArrayList<>(dimensions.values());
    }

    /** Throws when the model has no such dimension. */
    public DimensionBean getDimensionById(long dimensionId) {
        DimensionBean dimension = dimensions.get(dimensionId);
        if (dimension == null) {
            throw new KDBizException(String.format("维度不存在：%s。", dimensionId));
        }
        return dimension;
    }

    @Override
    public DimensionBean getDimension(String number) {
        for (DimensionBean dimension : dimensions.values()) {
            // Linear scan in dseq order; the first dimension with an equal number is returned.
            if (dimension.getNumber().equals(number)) {
                return dimension;
            }
        }
        return null;
    }

    public List<DimensionBean> getDimensionsByDimType(DimTypeEnum dimType) {
        return dimensions.values().stream().filter(d -> d.getDimType().getDimTypeEnum() == dimType).collect(Collectors.toList());
    }

    public DimTypeBean getDimTypeByDimensionId(long dimensionId) {
        return getDimensionById(dimensionId).getDimType();
    }

    /** Short number to number, for the dimensions that have a short number. */
    public Map<String, String> getShortDimNum2DimNum() {
        Map<String, String> map = new LinkedHashMap<>();
        for (DimensionBean dimension : dimensions.values()) {
            // Dimensions with a null short number are left out; if two share a short number, the
            // later dimension's number is kept.
            if (dimension.getShortNumber() != null) {
                map.put(dimension.getShortNumber(), dimension.getNumber());
            }
        }
        return map;
    }

    /** Throws when the model has no such view. */
    public ViewBean getViewById(long viewId) {
        ViewBean view = views.get(viewId);
        if (view == null) {
            throw new KDBizException(String.format("视图不存在：%s。", viewId));
        }
        return view;
    }

    /** The view (or view group) with this number in the dimension, or null. */
    public ViewBean getView(String dimensionNumber, String viewNumber) {
        DimensionBean dimension = getDimension(dimensionNumber);
        return dimension == null ? null : findView(dimension.getId(), viewNumber);
    }

    private ViewBean findView(long dimensionId, String viewNumber) {
        for (ViewBean view : views.values()) {
            if (view.getDimensionId() == dimensionId && Objects.equals(view.getNumber(), viewNumber)) {
                return view;
            }
        }
        return null;
    }

    /** The dimension's view marked default, else its first view that is not a group; null if none. */
    public ViewBean getDefaultView(String dimensionNumber) {
        DimensionBean dimension = getDimension(dimensionNumber);
        if (dimension == null) {
            return null;
        }
        ViewBean first = null;
        for (ViewBean view : views.values()) {
            // View groups are never candidates. A non-group view marked default beats the first
            // view found, whatever its place in number order.
            if (view.getDimensionId() == dimension.getId() && !view.isGroup()) {
                if (view.isDefault()) {
                    return view;
                }
                first = first == null ? view : first;
            }
        }
        return first;
    }

    /** The From dimension built for the entity dimension: short number "F" + the entity's short number. */
    public DimensionBean getFromEntityDimension(long entityDimensionId) {
        // The expected short number is the From type's short number followed by the entity
        // dimension's; getDimensionById throws on an unknown entity dimension, and null comes back
        // when no From dimension matches.
        String shortNumber = DimTypeEnum.From.getShortNumber() + getDimensionById(entityDimensionId).getShortNumber();
        for (DimensionBean dimension : getDimensionsByDimType(DimTypeEnum.From)) {
            if (shortNumber.equals(dimension.getShortNumber())) {
                return dimension;
            }
        }
        return null;
    }

    /** The view group of the From dimension that has the number of the entity view group. */
    public ViewBean getFromEntityView(ViewBean entityViewGp) {
        DimensionBean from = getFromEntityDimension(entityViewGp.getDimensionId());
        // The group is matched by number only, so the From dimension must have a view or group
        // numbered like the entity group.
        return from == null ? null : findView(from.getId(), entityViewGp.getNumber());
    }

    /** The model's Route dimension, or null. */
    public DimensionBean getEntityRouteDimension() {
        List<DimensionBean> list = getDimensionsByDimType(DimTypeEnum.Route);
        // When the model has several Route dimensions, only the first in dseq order is used.
        return list.isEmpty() ? null : list.get(0);
    }

    /** The route view of an entity view group: number = entity dimension number + group number. */
    public ViewBean getEntityRouteView(ViewBean entityViewGp) {
        DimensionBean route = getEntityRouteDimension();
        if (route == null) {
            return null;
        }
        // For example, entity dimension Entity with group G1 looks for the route view numbered
        // EntityG1.
        return findView(route.getId(), getDimensionById(entityViewGp.getDimensionId()).getNumber() + entityViewGp.getNumber());
    }

    private Map<Long, BizModelBean> bizModels() {
        if (bizModels == null) {
            // Passes this cache to loadAndInit; the field is set only after the call returns, so a
            // load that throws leaves it null and the next lookup tries again.
            bizModels = new BizModelFactory(model.getId(), null).loadAndInit(this);
        }
        return bizModels;
    }

    @Override
    public BizModelBean getBizModelById(long bizModelId) {
        return bizModels().get(bizModelId);
    }

    public BizModelBean getBizModelByNum(String number) {
        // Returns the first match in the loaded map's order, or null; a null argument matches a
        // business model whose number is null.
        return bizModels().values().stream().filter(b -> Objects.equals(b.getNumber(), number)).findFirst().orElse(null);
    }

    public BizModelBean getBizModelByCube(String cube) {
        return bizModels().values().stream().filter(b -> Objects.equals(b.getCube(), cube)).findFirst().orElse(null);
    }

    public Collection<BizModelBean> getBizModelCollection() {
        return new ArrayList<>(bizModels().values());
    }

    /**
     * A business domain (epbs_businessdomain row) with its dimensions and their views from
     * epbs_dimmodelref; id 0 or an unknown id gives an empty domain that is not consolidation.
     */
    public BizModelDomainBean getBizModelDomainById(long domainId) {
        // computeIfAbsent stores whatever the function returns, so a missing domain is kept as an
        // empty bean and not queried again; id 0 skips the query altogether.
        return domains.computeIfAbsent(domainId, id -> {
            DynamicObject row = id == 0 ? null : QueryServiceHelper.queryOne(getMetaDataEntity("epbs_businessdomain"),
                    "id,number,name,isconsolidation", new QFilter[]{new QFilter("id", "=", id)});
            Map<Long, List<Long>> dimViews = new LinkedHashMap<>();
            if (row == null) {
                return new BizModelDomainBean(id, null, null, false, dimViews);
            }
            for (DynamicObject ref : QueryServiceHelper.query(getMetaDataEntity("epbs_dimmodelref"), "dimension,dimviews.view",
                    new QFilter[]{new QFilter("businessdomain", "=", id)}, "dseq")) {
                // The dimension entry is created before the view check, so a dimension with no
                // view still appears with an empty list.
                List<Long> list = dimViews.computeIfAbsent(ref.getLong("dimension"), k -> new ArrayList<>());
                long view = ref.getLong("dimviews.view");
                // A view column of 0 means the reference row names no view.
                if (view != 0) {
                    list.add(view);
                }
            }
            return new BizModelDomainBean(id, row.getString("number"), row.getString("name"), row.getBoolean("isconsolidation"), dimViews);
        });
    }

    /** The model's data-permission setting: which of its business models fall under it. */
    public AuthSet getAuthSet() {
        Set<Long> ids = new LinkedHashSet<>();
        for (BizModelBean bizModel : bizModels().values()) {
            // Only relation business models are added, in the loaded map's order.
            if (bizModel.isRelationModel()) {
                ids.add(bizModel.getId());
            }
        }
        return new AuthSet(ids);
    }

    /** The ids of the model's relational business models, whose data ranges the permission controls. */
    public static class AuthSet {

        /**
         * Stored as passed, not copied; getRefModelSet returns this same set.
         */
        private final Set<Long> refModelSet;

        AuthSet(Set<Long> refModelSet) {
            this.refModelSet = refModelSet;
        }

        public Set<Long> getRefModelSet() {
            return refModelSet;
        }
    }
}
