/*
 * Turns a BizModelBean's fields into form metadata held by a CustomizedFormBuilder, then derives a
 * list form from that form. genMuit and genRelation each add one entity field and one field layout
 * per model field through addField, which writes into both the builder's entity metadata and its
 * form metadata. The builder must already hold both, as after createNewMetadata or
 * loadFormModelMeta. buildListMetaTemplate then reads the form's FieldAp items as grid columns and
 * saves the list form directly, while the form itself is saved by the builder's deployMetadata.
 * The fields must therefore be added before the list is built.
 */
package kd.epm.epbs.common.form;

import java.util.Locale;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * Fills the generated form of a business model: a field and its layout per model field (a
 * multidimensional model's dimensions hold member numbers and its value is the money measure), and
 * the list template showing those fields as columns.
 */
public class BizModelMetaDataHelper {

    private static final String LIST_SUFFIX = "_list";

    private BizModelMetaDataHelper() {
    }

    /** A multidimensional model: one text field per dimension, then the money measure. */
    public static void genMuit(long modelId, BizModelBean bizModel, CustomizedFormBuilder builder) {
        for (IBizModelDim dim : bizModel.getBizModelDimCollection()) {
            TextField field = new TextField();
            // A size of zero or less falls back to 100, so a dimension with no size set still gets
            // a length of 100 rather than 0.
            field.setMaxLength(dim.getFieldSize() > 0 ? dim.getFieldSize() : 100);
            addField(builder, dim.getDbFieldName(), dim.getName(), field, dim.getMustInput());
        }
        DecimalField money = new DecimalField();
        money.setScale(10);
        // The column key is FMONEY lower-cased, "fmoney". Locale.ENGLISH keeps the result the same
        // under any server locale. The measure is never required.
        addField(builder, FacTabFieldDefEnum.FIELD_MONEY.getField().toLowerCase(Locale.ENGLISH),
                ResManager.loadKDString("金额", "BizModelMetaDataHelper_1", "epm-epbs-business"), money, false);
    }

    /** A relational (or extended) model: one field per model field, of the field's data type. */
    public static void genRelation(long modelId, BizModelBean bizModel, CustomizedFormBuilder builder) {
        for (IBizModelDim dim : bizModel.getBizModelDimCollection()) {
            Field field;
            // Numeric and date types get a matching field kind; every other type falls through to
            // a text field.
            switch (dim.getDbFieldDateTypeEnum()) {
                case DECIMAL:
                case BIGDECIMAL:
                    // Decimals keep ten places, the same scale as the money measure of a
                    // multidimensional model.
                    field = new DecimalField();
                    ((DecimalField) field).setScale(10);
                    break;
                case INTEGER:
                    field = new IntegerField();
                    break;
                case BIGINT:
                case LONG:
                    field = new BigIntField();
                    break;
                case DATETIME:
                    field = new DateTimeField();
                    break;
                default:
                    // The maximum length is the model field's size as given.
                    field = new TextField();
                    ((TextField) field).setMaxLength(dim.getFieldSize());
            }
            addField(builder, dim.getDbFieldName(), dim.getName(), field, dim.getMustInput());
        }
    }

    private static void addField(CustomizedFormBuilder builder, String key, String name, Field field, Boolean mustInput) {
        // Field and layout share the key as both id and key; the list columns built later take
        // this key from the layout.
        field.setId(key);
        field.setKey(key);
        // A null mustInput counts as not required.
        field.setMustInput(Boolean.TRUE.equals(mustInput));
        // The field is linked to the builder's entity metadata and added to it, so that metadata
        // must exist before any field is added.
        field.setEntityMetadata(builder.getEntityMeta());
        builder.getEntityMeta().getItems().add(field);
        FieldAp<?> ap = new FieldAp<>();
        ap.setId(key);
        ap.setKey(key);
        // The display name goes on the layout; the field itself gets no name here.
        ap.setName(new LocaleString(name));
        ap.setField(field);
        // Form items are a flat list, as the host keeps them: the field layouts sit beside the root layout.
        builder.getFormMeta().getItems().add(ap);
    }

    /**
     * The list form of a generated form ("<form number>_list"): one column per field of the model, over the
     * form's entity. An existing list is kept unless forceUpdate.
     */
    public static void buildListMetaTemplate(FormMetadata formMeta, LocaleString name, long modelId, BizModelBean bizModel, boolean forceUpdate) {
        // A form numbered abc gives the list number abc_list, the same suffix
        // MetaDataCreatorHelper.delete removes.
        String number = formMeta.getKey() + LIST_SUFFIX;
        String id = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        // When the list already exists and forceUpdate is set, it is rebuilt under its existing id
        // rather than a new one.
        if (id != null && !forceUpdate) {
            return;
        }
        // A new list gets a fresh global id. It shares the form's entity id, so it lists the same
        // data.
        FormMetadata list = new FormMetadata(id != null ? id : String.valueOf(GlobalIdUtil.genGlobalLongId()), number, name, formMeta.getEntityId());
        ContainerAp<Container> grid = new ContainerAp<>();
        grid.setKey("billlistap");
        for (ControlAp<?> item : formMeta.getItems()) {
            // Only field layouts become columns and the root layout is skipped, so the columns
            // follow the order in which addField added the fields.
            if (!(item instanceof FieldAp)) {
                continue;
            }
            ControlAp<?> column = new ControlAp<>();
            column.setKey(item.getKey());
            column.setName(item.getName());
            grid.getItems().add(column);
        }
        list.getItems().add(grid);
        // The list is parented on the form and marked as a list model. It is saved alone, with no
        // entity metadata of its own.
        list.setParentId(formMeta.getId());
        list.setModelType("ListFormModel");
        MetadataDao.save(list, null);
    }
}
