/*
 * Holds a form's settings and its form and entity metadata while they are built. A caller either
 * sets the number, name and other settings and calls createNewMetadata, or takes an existing form
 * from loadFormModelMeta. Fields are then added through getFormMeta and getEntityMeta.
 * deployMetadata copies the app, parent, unit and model-type settings onto the form and saves it
 * with its entity, so one of the two starting calls must come first.
 */
package kd.epm.epbs.common.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Builds the metadata of a generated form: a new base-data form (its root layout and base entity),
 * or one already deployed, read back; then deploys it to the metadata store.
 */
public class CustomizedFormBuilder {

    private String formNumber;
    private String formName;
    private String bizAppNum;
    private String parentFormId;
    private String bizUnitNum;
    private String formModelType;
    /**
     * formMeta and entityMeta stay null until createNewMetadata or loadFormModelMeta fills them.
     */
    private FormMetadata formMeta;
    private EntityMetadata entityMeta;

    /** The deployed form of this number with its entity metadata. */
    public static CustomizedFormBuilder loadFormModelMeta(String formNumber) {
        CustomizedFormBuilder builder = new CustomizedFormBuilder();
        // The id is looked up by number in the Form category, and the runtime copy of the form is
        // then read by that id.
        String id = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        builder.formNumber = formNumber;
        builder.formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        // The entity metadata is read by the form's own entity id, which keeps the form and its
        // entity paired.
        builder.entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(builder.formMeta.getEntityId(), MetaCategory.Entity);
        // The settings are copied from the loaded form, so deployMetadata writes the same values
        // back unless a setter changes them first.
        builder.formName = builder.formMeta.getName() == null ? null : builder.formMeta.getName().getLocaleValue();
        builder.bizAppNum = builder.formMeta.getBizappId();
        builder.parentFormId = builder.formMeta.getParentId();
        builder.formModelType = builder.formMeta.getModelType();
        builder.bizUnitNum = builder.formMeta.getBizunitId();
        return builder;
    }

    /** A new form of the number and name set: a base-data form layout over a base entity, both keyed by the number. */
    public void createNewMetadata() {
        // One fresh id serves as the form id, the form's entity id and the entity metadata id,
        // which ties the pair together from the start.
        String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
        formMeta = new FormMetadata(id, formNumber, new LocaleString(formName), id);
        BasedataFormAp root = new BasedataFormAp();
        // Root layout and base entity both take the form number as key; formNumber and formName
        // must be set before this call, or null is written.
        root.setKey(formNumber);
        root.setName(new LocaleString(formName));
        formMeta.getItems().add(root);
        entityMeta = new EntityMetadata(id, formNumber, new LocaleString(formName));
        BaseEntity entity = new BaseEntity();
        entity.setKey(formNumber);
        entityMeta.getItems().add(entity);
    }

    /** Writes the form and its entity metadata to the metadata store. */
    public void deployMetadata() {
        // The settings are applied only here, just before saving, so setters called after
        // createNewMetadata still take effect.
        formMeta.setBizappId(bizAppNum);
        formMeta.setParentId(parentFormId);
        formMeta.setModelType(formModelType);
        formMeta.setBizunitId(bizUnitNum);
        MetadataDao.save(formMeta, entityMeta);
    }

    public FormMetadata getFormMeta() {
        return formMeta;
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setBizAppNum(String bizAppNum) {
        this.bizAppNum = bizAppNum;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setBizUnitNum(String bizUnitNum) {
        this.bizUnitNum = bizUnitNum;
    }

    public void setFormModelType(String formModelType) {
        this.formModelType = formModelType;
    }
}
