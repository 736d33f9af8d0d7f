/*
 * Describes a multi-select base-data (F7) field whose options come from the entity type named by
 * entity. addToFront builds an EntryFieldAp around a MulBasedataField and appends it to the
 * entry's or the area's layout. bindCtrlMapping hands runtime registration to DataEntityUtils when
 * the sign is not yet a property. getControl returns a MulBasedataEdit set for multiple selection
 * and batch fill. setValue also keeps a serialized copy of collection values in the page cache
 * under the sign, and getValue rebuilds a list of objects from that copy.
 */
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.DataEntityUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class MultiBaseEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private String            number;

    private String            entity;

    private String            seq;

    public MultiBaseEditElement(String name, String sign, String entity) {
        this.setName(name);
        this.setSign(sign);
        this.entity = entity;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The key check keeps repeated calls from adding the same property twice.
        if (!props.containsKey(this.getSign())) {
            DataEntityUtils.addMultiBasedataF7ToMainEntity(this.getContainer(view),
                    mainEntityType, this.getSign(), this.getEntity(),
                    view.getModel(), view);
        }

    }

    @Override
    public void addToFront() {
        MulBasedataField basedata = new MulBasedataField();
        // The layout is an EntryFieldAp in both branches below, whether or not the element belongs
        // to an entry.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setName(new LocaleString(this.getName()));
        f7Field.setKey(this.getSign());
        f7Field.setId(this.getSign());
        f7Field.setLabelDirection("true");
        f7Field.setF7MultipleSelect(true);
        // The base entity is the one given at construction, and it decides which records the
        // picker offers.
        basedata.setBaseEntityId(this.getEntity());
        basedata.setId(this.getSign());
        basedata.setKey(this.getSign());
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(isQuickAddNew());
        setDefaultStyle(f7Field);
        if (this.getEntry() != null) {
            this.getEntry().getEntryAp().getItems().add(f7Field);
        } else {
            this.getArea().getContainerap().getItems().add(f7Field);
        }

    }

    @Override
    public Control getControl(IFormView view) {
        MulBasedataEdit bsEdit = new MulBasedataEdit();
        bsEdit.setKey(this.getSign());
        bsEdit.setModel(view.getModel());
        bsEdit.setView(view);
        bsEdit.setF7BatchFill(true);
        bsEdit.setF7MultipleSelect(true);
        bsEdit.setFieldKey(getSign());
        bsEdit.setDraggable(isDragable());
        bsEdit.setDroppable(isDropable());
        // Selected records are shown by their "name" property.
        bsEdit.setDisplayProp("name");
        if (this.getEntry() != null) {
            bsEdit.setEntryKey(this.getEntry().getSign());
        }
        return bsEdit;
    }

    @Override
    public Object getValue(IPageCache pagecache) {
        // The cache is consulted only when super returns a DynamicObjectCollection and a non-empty
        // entry exists under the sign. In that case an ArrayList rebuilt from the cache is
        // returned instead of the collection. In every other case super's value is returned as is.
        Object value = super.getValue(pagecache);
        String cached = pagecache.get(getSign());
        if (value instanceof DynamicObjectCollection) {
            List<DynamicObject> objects = new ArrayList<>();
            if (StringUtils.isNotEmpty(cached)) {
                // The cached string must decode to a List<String> with one serialized object per
                // element. Each element is turned back into an object of the base entity type.
                List<String> serialized = (List<String>) ObjectSerialUtil.deSerializedBytes(cached);
                for (String s : serialized) {
                    objects.add(ObjectSerialUtil.deSerializedToDynaObj(this.getEntity(), s));
                }
                return objects;
            }
        }
        return value;
    }

    @Override
    public void setValue(IPageCache pagecache, Object value) {
        // super stores the value first, and only a collection is also serialized into the cache. A
        // non-collection value leaves any earlier cached copy under the sign in place.
        super.setValue(pagecache, value);
        if (value instanceof DynamicObjectCollection) {
            pagecache.put(getSign(),
                    ObjectSerialUtil.toSerializedToDynaObj((DynamicObjectCollection) value));
        }

    }

}
