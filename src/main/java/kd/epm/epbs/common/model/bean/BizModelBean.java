package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * A business model of a model, read from its epbs_bizmodel row and the model's
 * epbs_relationmodelentity rows (its fields, in "dseq" order).
 */
public class BizModelBean extends AbstractBizModelBean<IBizModelDim> {

    private static final long serialVersionUID = 1L;

    protected final transient EpbsModelCache modelCache;
    private boolean union;
    private boolean enable;
    private long domainId;
    private long dataModelId;
    private Long dmCatalogId;
    private String dynFormId;
    private BizModelSourceEnum modelSource = BizModelSourceEnum.EPBS;
    private List<String> dimPriorityList = Collections.emptyList();
    private List<String> uniquecheckList = Collections.emptyList();
    private final Map<String, BizModelFieldBean> fieldMap = new LinkedHashMap<>();
    private RelationMetricDim relationMetricDim;

    public BizModelBean(EpbsModelCache modelCache) {
        this.modelCache = modelCache;
    }

    /** The bean for a row: multidimensional or relational by its type. */
    public static BizModelBean create(EpbsModelCache modelCache, DynamicObject row) {
        String type = row.getString("type");
        BizModelBean bean = BizModelTypeEnum.isMuitlModel(type) ? new MultiModelBean(modelCache, BizModelTypeEnum.MUITL) : new BizModelBean(modelCache);
        bean.init(row);
        return bean;
    }

    /** Reads the row, then the fields saved for its id. */
    public void init(DynamicObject row) {
        id = row.getLong("id");
        number = row.getString("number");
        name = row.getString("name");
        if (!(this instanceof MultiModelBean)) {
            type = BizModelTypeEnum.getByType(row.getString("type"));
        }
        extMulti = row.getBoolean("isextmulti");
        union = row.getBoolean("isunion");
        cube = row.getString("cubenumber");
        dataSourceType = DataSourceTypeEnum.getByNumber(row.getString("storagedbtype"));
        enable = "1".equals(row.getString("enable"));
        domainId = row.getLong("businessdomainid");
        dataModelId = row.getLong("datamodelid");
        dmCatalogId = row.getLong("dmcatalog");
        dynFormId = row.getString("dynformid");
        modelSource = BizModelSourceEnum.getByValue(row.getString("modelsource"));
        dimPriorityList = csv(row.getString("priority"));
        uniquecheckList = csv(row.getString("uniquecheck"));
        dimMap.clear();
        fieldMap.clear();
        if (id != null && id != 0) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
                    "id,number,name,dimension,datatye,mddimtype,aggoprttype,ismetric,isenable,ismustinput,fieldsize,enum,createtype,businessdomainid,type,dseq,dimmembers.view",
                    new QFilter[]{new QFilter("bizmodel", "=", id)}, "dseq");
            for (DynamicObject fieldRow : rows) {
                BizModelFieldBean field = new BizModelFieldBean(this).initRelationBean(fieldRow);
                fieldMap.put(field.getNumber(), field);
                dimMap.put(field.getNumber(), field);
            }
        }
        relationMetricDim = null;
    }

    private static List<String> csv(String text) {
        if (text == null || text.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    /** The field of the given dimension, when the model has exactly one or more: the first. */
    public IBizModelDim getBizModelDim(long dimensionId) {
        List<IBizModelDim> list = getBizModelDimCollection(dimensionId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The fields that take their members from the given dimension. */
    public List<IBizModelDim> getBizModelDimCollection(long dimensionId) {
        return dimMap.values().stream().filter(d -> d.getDimensionId() == dimensionId).collect(Collectors.toList());
    }

    /** The fields by id (callers read the values or look fields up by id). */
    public Map<Long, BizModelFieldBean> getBizModelFieldMap() {
        Map<Long, BizModelFieldBean> map = new LinkedHashMap<>();
        fieldMap.values().forEach(f -> map.put(f.getId(), f));
        return map;
    }

    /** Ids of the dimensions the fields refer to. */
    public Set<Long> getDimensions() {
        Set<Long> ids = new LinkedHashSet<>();
        for (IBizModelDim dim : dimMap.values()) {
            if (dim.getDimensionId() != 0) {
                ids.add(dim.getDimensionId());
            }
        }
        return ids;
    }

    /** The money measure of the fact data (FMONEY), a decimal field. */
    public Field getFMoneyField() {
        return new Field(FacTabFieldDefEnum.FIELD_MONEY.getField(), DataType.BigDecimalType);
    }

    public List<IBizModelDim> getMetricFields() {
        return dimMap.values().stream().filter(IBizModelDim::isMetric).collect(Collectors.toList());
    }

    /** The metric dimension of an extended multidimensional model (built on first use). */
    public RelationMetricDim getRelationMetricDim() {
        if (relationMetricDim == null) {
            relationMetricDim = new RelationMetricDim(this);
        }
        return relationMetricDim;
    }

    /** Dimension ids (as text) in data-type priority order. */
    public List<String> getDimPriorityList() {
        return new ArrayList<>(dimPriorityList);
    }

    /** Field ids (as text) whose values together must be unique. */
    public List<String> getUniquecheckList() {
        return new ArrayList<>(uniquecheckList);
    }

    /** An open connection to the model's cube; the caller closes it. */
    public OlapConnection getOlapConnection() {
        OlapConnection connection = new OlapConnection(getCube());
        connection.Open();
        return connection;
    }

    public boolean isUnion() {
        return union;
    }

    public boolean isEnable() {
        return enable;
    }

    public long getBizModelDomainId() {
        return domainId;
    }

    public BizModelDomainBean getDomainBean() {
        return modelCache.getBizModelDomainById(domainId);
    }

    public long getDataModelId() {
        return dataModelId;
    }

    public Long getDmCatalogId() {
        return dmCatalogId;
    }

    public String getDynFormId() {
        return dynFormId;
    }

    public BizModelSourceEnum getModelSource() {
        return modelSource;
    }

    public String getBizModelTypeName() {
        return type.name();
    }

    public MultiLangEnumBridge getBizModelTypeMultiLangEnumBridge() {
        return type.getName();
    }
}
