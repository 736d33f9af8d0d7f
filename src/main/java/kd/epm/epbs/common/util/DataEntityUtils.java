package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Adds fields to a view's entity type at run time.
 */
public class DataEntityUtils {

    /**
     * Registers a multi-select base data property of baseEntity on the entity type (and on the entry's row type
     * when the container is an entry grid), and adds its runtime editor, bound to the model and view, to the container.
     */
    public static void addMultiBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String fieldKey,
                                                     String baseEntity, IDataModel model, IFormView view) {
        MulBasedataProp prop = new MulBasedataProp();
        prop.setName(fieldKey);
        prop.setDisplayName(new LocaleString(fieldKey));
        prop.setBaseEntityId(baseEntity);
        targetEntity.addProperty(prop);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(prop);
        }
        MulBasedataField field = new MulBasedataField();
        field.setKey(fieldKey);
        field.setBaseEntityId(baseEntity);
        FieldAp<?> ap = new FieldAp<>();
        ap.setKey(fieldKey);
        ap.setName(new LocaleString(fieldKey));
        ap.setField(field);
        FieldEdit control = ap.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }
}
