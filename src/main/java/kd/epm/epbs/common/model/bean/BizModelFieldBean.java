/*
 * Maps a business-model field to and from an epbs_relationmodelentity row. initRelationBean fills
 * the inherited field state and the four local fields from a loaded row, including the
 * de-duplicated view ids from its dimmembers entries. beanToDynamicObject builds a new row from
 * that same state, so a read then write round-trips the field. The domain and consolidation checks
 * depend only on businessDomainId and createType.
 */
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** A field of a business model as kept in an epbs_relationmodelentity row. */
public class BizModelFieldBean extends BaseBizModelDim {

    private static final long serialVersionUID = 1L;

    /**
     * Compared with BizModelCreateTypeEnum.CONSOLIDATION's value to mark consolidation-added
     * fields.
     */
    private String createType;
    /**
     * 0 or less means the field was not brought in by a business domain.
     */
    private long businessDomainId;
    private String type;
    private int dseq;

    public BizModelFieldBean(BizModelBean bizModel) {
        super(bizModel);
    }

    /** Reads the row (with its "dimmembers" entry of views). */
    public BizModelFieldBean initRelationBean(DynamicObject row) {
        // Overwrites every field, so one bean can be re-read from another row; it returns this so
        // it can be chained onto the constructor.
        id = row.getLong("id");
        number = row.getString("number");
        name = row.getString("name");
        dimensionId = row.getLong("dimension");
        // The column is read as "datatye", spelled as it is stored; beanToDynamicObject writes
        // back under the same name.
        dataType = BizModelErDataTypeEnum.getByCode(row.getString("datatye"));
        mdDimType = MDDimTypeEnum.getByType(row.getString("mddimtype"));
        storageType = BizModelStorageTypeEnum.getByValue(row.getString("aggoprttype"));
        metric = row.getBoolean("ismetric");
        enable = row.getBoolean("isenable");
        mustInput = row.getBoolean("ismustinput");
        fieldSize = row.getInt("fieldsize");
        enumId = row.getLong("enum");
        createType = row.getString("createtype");
        businessDomainId = row.getLong("businessdomainid");
        type = row.getString("type");
        dseq = row.getInt("dseq");
        // Clearing first keeps a second call from adding the views of an earlier row to the new
        // ones.
        viewIds.clear();
        // Rows loaded without the dimmembers property, or with no collection, leave the field with
        // no views.
        if (row.containsProperty("dimmembers") && row.getDynamicObjectCollection("dimmembers") != null) {
            for (DynamicObject entry : row.getDynamicObjectCollection("dimmembers")) {
                long viewId = entry.getLong("view");
                // Zero ids and repeats are skipped and the first-seen order kept: views 5, 0, 5, 7
                // give [5, 7].
                if (viewId != 0 && !viewIds.contains(viewId)) {
                    viewIds.add(viewId);
                }
            }
        }
        return this;
    }

    public String getCreateType() {
        return createType;
    }

    public String getType() {
        return type;
    }

    public int getDseq() {
        return dseq;
    }

    @Override
    public boolean isFromDomain() {
        // Any positive domain id counts; 0 means the field belongs to the business model itself.
        return businessDomainId > 0;
    }

    @Override
    public boolean isConsolidationEntityDim() {
        // Putting the constant first means a null createType gives false rather than an exception.
        return BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(createType);
    }

    /** A new epbs_relationmodelentity row of the model holding this field's values. */
    public DynamicObject beanToDynamicObject(EpbsModelCache modelCache) {
        // The row is new rather than loaded, and it takes this bean's id, so saving it writes
        // under that id.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(modelCache.getMetaDataEntity("epbs_relationmodelentity"));
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("bizmodel", getBizModelId());
        row.set("model", modelCache.getModel().getId());
        row.set("dimension", dimensionId);
        // dataType, mdDimType and storageType must be set, because their codes are read from them
        // here.
        row.set("datatye", dataType.getCode());
        row.set("mddimtype", mdDimType.getType());
        row.set("aggoprttype", storageType.getValue());
        row.set("ismetric", metric);
        row.set("isenable", enable);
        row.set("ismustinput", mustInput);
        row.set("fieldsize", fieldSize);
        row.set("enum", enumId);
        row.set("createtype", createType);
        row.set("businessdomainid", businessDomainId);
        row.set("type", type);
        row.set("dseq", dseq);
        DynamicObjectCollection views = row.getDynamicObjectCollection("dimmembers");
        // One dimmembers entry per view id, in list order, which is the shape initRelationBean
        // reads back.
        for (Long viewId : viewIds) {
            views.addNew().set("view", viewId);
        }
        return row;
    }
}
