/*
 * Describes one numeric field on a dynamically built page, with optional scale, data scope,
 * display format, zero handling and an entry summary. addToFront turns these settings into layout
 * metadata: a FieldAp or EntryFieldAp around a DecimalField, appended to the entry's or the area's
 * layout. bindCtrlMapping adds a property, field metadata and a runtime control to the view's main
 * entity when the sign is not yet a property. getControl returns a new editor bound to the view.
 * The field, property and editor types all come from the protected create* factories, which
 * IntegerEditElement and LongEditElement override.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class DecimalEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private String  number;

    private String  entity;

    private int     fieldStyle; // 标题和编辑框样式，竖排为 0，横排为1；默认是0

    private boolean showTitle;

    /**
     * Copied to the layout as noDisplayScaleZero. It starts false.
     */
    private boolean isNoDisplayScaleZero=false;
	/**
	 * Used only when the element sits in an entry, where it is set as the column's summary.
	 */
	private int summary;
	/**
	 * Always copied to the field's zeroShow. It starts false.
	 */
	private boolean isShowZero;
    /**
     * A null value means no scale is set on the field, so the field keeps its own default.
     */
    private Integer scale;

    /**
     * Passed to the field's data scope only when non-null.
     */
    private String dataScope;
    // 显示格式
    private String displayFormatString;

    public int getSummary() {
		return summary;
	}

	public void setSummary(int summary) {
		this.summary = summary;
	}
	
    public boolean isShowTitle() {
        return showTitle;
    }

    public final void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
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

    public int getFieldStyle() {
        return fieldStyle;
    }

    public final void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    /**
     * The defaults are fieldStyle 0 (vertical) and the title shown. Scale, data scope and display
     * format start unset.
     */
    public DecimalEditElement(String name, String sign, String entity) {
        this.setName(name);
        this.setSign(sign);
        this.entity = entity;
        this.setFieldStyle(0);
        this.setShowTitle(true);
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

 

    public String getDisplayFormatString() {
		return displayFormatString;
	}

	public void setDisplayFormatString(String displayFormatString) {
		this.displayFormatString = displayFormatString;
	}

	/**
	 * Factory hooks. createField and createProp must return DecimalField and DecimalProp subtypes,
	 * which is how the integer and long subclasses plug in IntegerField, IntegerProp, BigIntField
	 * and BigIntProp.
	 */
	protected FieldEdit createEdit() {
        return new DecimalEdit();
    }

    protected DecimalProp createProp() {
        return new DecimalProp();
    }

    protected DecimalField createField() {
        return new DecimalField();
    }

    public boolean isNoDisplayScaleZero() {
        return isNoDisplayScaleZero;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        isNoDisplayScaleZero = noDisplayScaleZero;
    }

	public boolean isShowZero() {
		return isShowZero;
	}

	public void setShowZero(boolean showZero) {
		this.isShowZero = showZero;
	}

	/****
	 * 添加模型
	 */
	@Override
	public void addToFront() {
		FieldAp<?> ap = (this.getEntry() != null) ? new EntryFieldAp() : new FieldAp();
		ap.setFireUpdEvt(true);
		ap.setName(new LocaleString(this.getName()));
		ap.setKey(this.getSign());
		// Visibility is set only when the element has an explicit value.
		if (this.getVisible() != null) {
			ap.setVisible(this.getVisible());
		}
		DecimalField decimalField = createField();
		ap.setId(this.getSign());
		decimalField.setId(this.getSign());
		decimalField.setKey(this.getSign());
		// zeroShow is always written. Scale and data scope are written only when non-null, so
		// unset values leave the field's defaults.
		decimalField.setZeroShow(this.isShowZero());
		if (this.getScale() != null) {
			decimalField.setScale(this.getScale());
		}
		if (this.getDataScope() != null) {
			decimalField.setDataScope(this.getDataScope());
		}
		ap.setShowTitle(this.isShowTitle());
		ap.setField(decimalField);
		ap.setLock(this.getLock());
		// Optional display format. A null value leaves the layout's own format.
		if (this.getDisplayFormatString() != null) {
			ap.setDisplayFormatString(this.getDisplayFormatString());
		}
		setDefaultStyle(ap);
		// fieldStyle and noDisplayScaleZero are applied after setDefaultStyle, so these values are
		// what remains on ap if the default style also sets them.
		ap.setFieldStyle(this.getFieldStyle());
		ap.setNoDisplayScaleZero(this.isNoDisplayScaleZero());
		// The cast to EntryFieldAp holds because ap was created as an EntryFieldAp under this same
		// getEntry() test above.
		if (this.getEntry() != null) {
			((EntryFieldAp) ap).setSummary(this.getSummary());
			this.getEntry().getEntryAp().getItems().add(ap);
		} else {
			this.getArea().getContainerap().getItems().add(ap);
		}
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// Nothing is added when the sign already names a property, which prevents a duplicate
		// property on repeated calls.
		if (!props.containsKey(this.getSign())) {
			this.addNumberFieldToMainEntity(this.getContainer(view), mainEntityType, entityMeta, this.getSign(),
					view.getModel(), view, this.isDbIgnore());
		}

	}

	/****
	 * 设置控件
	 */
	@Override
	public Control getControl(IFormView view) {
		// The editor type comes from createEdit. Its key is the sign, and inside an entry it also
		// carries the entry's sign.
		FieldEdit edit = createEdit();
		edit.setKey(this.getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		if (this.getEntry() != null) {
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;

	}

	/**
	 * Same four steps as the date-time version, using the factory types. The grid branch requires
	 * an EntryProp under the container's key on targetEntity.
	 */
	public void addNumberFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
			String fieldKey, IDataModel model, IFormView view, boolean isDbIgnore) {

		// One LocaleString serves as both the property's display name and the layout name.
		LocaleString name = new LocaleString(this.getName());
		DecimalProp fieldprop = createProp();
		fieldprop.setName(fieldKey);
		fieldprop.setDbIgnore(isDbIgnore);
		fieldprop.setDisplayName(name);
		targetEntity.addProperty(fieldprop);
		// Add an anchor for table controls
		if (targContainer instanceof EntryGrid) {
			// found the IDataEntityProperty of the entry
			EntryProp itemEntryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
			itemEntryProp._collectionItemPropertyType.addProperty(fieldprop);
		}

		// new field metadata
		FieldAp field = new FieldAp();
		field.setName(name);
		field.setKey(fieldKey);

		// new field dynamic metadata field
		DecimalField decimalField = createField();
		decimalField.setKey(fieldKey);
		// Without entityMeta, the field is built for the control but is not registered in any
		// entity metadata.
		if (entityMeta != null) {
			decimalField.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(decimalField);
		}
		field.setField(decimalField);

		// new field runtime form control
		FieldEdit control = (FieldEdit) field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);

		// add control to taget Container
		targContainer.getItems().add(control);

	}

}
