/*
 * Describes one date-time field on a dynamically built page and produces the three things the form
 * framework needs for it. addToFront builds design-time layout metadata, either a FieldAp or an
 * EntryFieldAp wrapping a DateTimeField, and appends it to the owning entry's layout or to the
 * area's container layout. At runtime, bindCtrlMapping adds a DateTimeProp, field metadata and a
 * runtime control to the view's main entity type and container, but only when no property with
 * this sign exists yet. getControl returns a new DateTimeEdit wired to the view's model. The
 * protected create* methods are the single points where the concrete field, property and editor
 * types are chosen.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class DateTimeElement extends Element {
	private static final long serialVersionUID = 1L;
	private String number;
	private String entity;
	/**
	 * The constructor sets this to 1.
	 */
	private int editStyle;
	private int fieldStyle;// 标题和编辑框样式，竖排为 0，横排为1；默认是0
	private boolean showTitle;
	private Tips tips;
	private String color;
	/**
	 * Overrides Element's accessors so this element keeps its own label direction value.
	 */
	private String labelDirection;
	private String textBtnIcon;
	private String alignSelf;
	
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
	public int getEditStyle() {
		return editStyle;
	}
	public final void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}
	public int getFieldStyle() {
		return  fieldStyle;
	}
	public final void  setFieldStyle(int  fieldStyle) {
		this.fieldStyle=fieldStyle;
	}
	public Tips getTips() {
		return tips;
	}
	public void setTips(Tips tips) {
		this.tips = tips;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	
	@Override
	public String getLabelDirection() {
		return labelDirection;
	}
	@Override
	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public String getTextBtnIcon() {
		return textBtnIcon;
	}
	public void setTextBtnIcon(String textBtnIcon) {
		this.textBtnIcon = textBtnIcon;
	}
	
	public String getAlignSelf() {
		return alignSelf;
	}
	public void setAlignSelf(String alignSelf) {
		this.alignSelf = alignSelf;
	}
	/**
	 * The entity is stored directly. The defaults are editStyle 1, fieldStyle 0 (vertical) and the
	 * title shown.
	 */
	public DateTimeElement(String name, String sign, String entity) {
		this.setName(name);
		this.setSign(sign);
		this.entity = entity;
		this.setEditStyle(1);
		this.setFieldStyle(0);
		this.setShowTitle(true);
	}
	
	protected DateTimeField createDateTimeField() {
		return new DateTimeField();
	}
	
	@Override
	public void addToFront() {
		// An element inside an entry (grid) needs an EntryFieldAp. The same getEntry() test
		// decides below which layout receives it.
		FieldAp<?> ap = (this.getEntry() != null) ? new EntryFieldAp() : new FieldAp();
		ap.setFireUpdEvt(true);
		ap.setName(new LocaleString(this.getName()));
		ap.setKey(this.getSign());
		DateTimeField field = createDateTimeField();
		// The layout id, the field id and the field key all equal the sign. The property name in
		// bindCtrlMapping and the editor key in getControl use that same string, which keeps the
		// three in step.
		ap.setId(this.getSign());
		field.setId(this.getSign());
		field.setKey(this.getSign());
		ap.setShowTitle(this.isShowTitle());
		ap.setField(field);
		ap.setLock(this.getLock());
		setDefaultStyle(ap);
		// fieldStyle is applied after setDefaultStyle, so this element's value is what remains on
		// ap if the default style also sets it.
		ap.setFieldStyle(this.getFieldStyle());
		// Tips, color and alignSelf are copied only when set. Otherwise the layout keeps its own
		// defaults.
		if(this.getTips() != null ) {
			ap.setCtlTips(this.getTips());
		}
		if(this.getColor() != null) {
			ap.setForeColor(getColor());
		}
		if (this.getAlignSelf() != null) {
			ap.setAlignSelf(getAlignSelf());
		}
		if (this.getEntry() != null) {
			this.getEntry().getEntryAp().getItems().add(ap);
		} else {
			this.getArea().getContainerap().getItems().add(ap);
		}

	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// The key check means repeated calls, or a sign that already names a property, add
		// nothing, so the entity never receives a second property with the same name.
		if (!props.containsKey(this.getSign())) {
			this.addFieldToMainEntity(this.getContainer(view), mainEntityType, entityMeta, this.getSign(), view.getModel(),
					view, this.isDbIgnore());
		}
	}
	protected DateTimeEdit createDateTimeEdit() {
		return  new DateTimeEdit();
	}
	

	@Override
	public Control getControl(IFormView view) {
		// Each call builds a new editor. Inside an entry it also carries the entry's sign as its
		// entry key.
		DateTimeEdit edit =createDateTimeEdit();
		edit.setKey(this.getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
	       if (this.getEntry() != null) {
	            edit.setEntryKey(getEntry().getSign());
	        }
	        return edit;
		
	}
   protected DateTimeProp createDateTimeProp() {
	   return new DateTimeProp();
   }
	
	/**
	 * Registers the field at runtime in four steps: a property on the entity type, a copy on the
	 * entry row type for grids, field metadata (optionally added to entityMeta), and a built
	 * control appended to targContainer.
	 */
	public void addFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
                                     String fieldKey, IDataModel model, IFormView view, boolean isDbIgnore) {

		DateTimeProp fieldprop = createDateTimeProp();
		fieldprop.setName(fieldKey);
		fieldprop.setDisplayName(new LocaleString(this.getName()));
		fieldprop.setDbIgnore(isDbIgnore);
		// The property goes onto the main entity type first. For a grid it is also added to the
		// entry's row type, so the column exists per row.
		targetEntity.addProperty(fieldprop);
		// Add an anchor for table controls
		if (targContainer instanceof EntryGrid) {
			// found the IDataEntityProperty of the entry
			EntryProp itemEntryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
			// This requires the main entity to already hold an EntryProp under the grid's key. A
			// missing key gives null here, and another property type fails the cast.
			itemEntryProp._collectionItemPropertyType.addProperty(fieldprop);
		}

		// new field metadata
		FieldAp field = new FieldAp();
		field.setName(fieldprop.getDisplayName());
		field.setKey(fieldKey);

		// new field dynamic metadata field
		DateTimeField dateTimeField = createDateTimeField();
		dateTimeField.setKey(fieldKey);
		// With a null entityMeta, the field is built and used for the control but is not
		// registered in any entity metadata.
		if (entityMeta != null) {
			dateTimeField.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(dateTimeField);
		}
		field.setField(dateTimeField);

		// new field runtime form control
		FieldEdit control = (FieldEdit) field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);

		// add control to taget Container
		targContainer.getItems().add(control);

	}

}
