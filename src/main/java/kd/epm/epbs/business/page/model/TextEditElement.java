/*
 * Describes a single text field and turns it into both layout metadata and a runtime property and
 * control. addToFront builds a FieldAp, or an EntryFieldAp inside an entry, with a TextField keyed
 * by the sign, and adds it to the entry's or area's container. bindCtrlMapping adds the field to
 * the view's runtime entity type through addTextFieldToMainEntity when the sign is not yet a
 * property; that helper also registers the field in the entity metadata and adds a built control
 * to the target container. getControl returns a TextEdit bound to the view's model for reading or
 * writing the value.
 */
package kd.epm.epbs.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element {
	private static final long serialVersionUID = 1L;
	private String number;
	private String entity;
	private int editStyle;
	private int fieldStyle;
	private boolean showTitle;
	private Tips tips;
	private String color;
	/**
	 * Overrides the base storage for label direction; setDefaultStyle reads it through the getter,
	 * so this field is what reaches the control.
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
		return fieldStyle;
	}

	public final void setFieldStyle(int fieldStyle) {
		this.fieldStyle = fieldStyle;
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
	 * The three-argument form also sets edit style 1 and field style 0; the two-argument form
	 * leaves both at 0 and the entity null.
	 */
	public TextEditElement(String name,String sign,String entity){
		setName(name);
		setSign(sign);
		this.entity = entity;
		setEditStyle(1);
		setFieldStyle(0);
		// 文本框默认显示标签
		setShowTitle(true);
	}

	public TextEditElement(String name,String sign){
		setName(name);
		setSign(sign);
		setShowTitle(true);
	}

	@Override
	public void addToFront() {
		// An element inside an entry needs an EntryFieldAp so it appears as a grid column instead
		// of a standalone field.
		FieldAp ap = getEntry() != null ? new EntryFieldAp() : new FieldAp();

		ap.setFireUpdEvt(true);
		ap.setName(new LocaleString(getName()));
		ap.setKey(getSign());
		TextField textField = new TextField();
		textField.setEditStyle(getEditStyle());
		ap.setId(getSign());
		textField.setId(getSign());
		textField.setKey(getSign());
		textField.setTextBtnIcon(getTextBtnIcon());
		// A length of 0, the default, leaves the text field's maximum length unset.
		if (getLength() > 0){
			textField.setMaxLength(getLength());
		}
		// setDefaultStyle below resets the title from the base showLabel flag, so that flag, not
		// showTitle, decides the final value.
		ap.setShowTitle(isShowTitle());
		ap.setField(textField);

		ap.setLock(getLock());
		setDefaultStyle(ap);
		// Set after setDefaultStyle, so the base styling does not touch field style, visibility,
		// tips, color or alignment.
		ap.setFieldStyle(getFieldStyle());
		if (getVisible() != null) {
			ap.setVisible(getVisible());
		}
		if (getTips() != null) {
			ap.setCtlTips(getTips());
		}
		if (getColor() != null) {
			ap.setForeColor(getColor());
		}

		if (getAlignSelf() != null) {
			ap.setAlignSelf(getAlignSelf());
		}
		// The element must belong to an entry or an area; the entry takes precedence when both are
		// set.
		if (getEntry() != null){
			getEntry().getEntryAp().getItems().add(ap);
		}else{
			getArea().getContainerap().getItems().add(ap);
		}
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// The key check keeps a repeated bind from adding the same property twice.
		if(!props.containsKey(getSign())){
			addTextFieldToMainEntity(getContainer(view),mainEntityType,entityMeta, getSign(),getName(),view.getModel(),view,isDbIgnore(),getLength());
		}
	}

	@Override
	public Control getControl(IFormView view){
		TextEdit edit = new TextEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		if (getEntry() != null){
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;
	}

	/**
	 * Adds the property to the entity type before building the control, so the control's key
	 * resolves against the model's properties.
	 */
	public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,EntityMetadata entityMeta, String fieldKey, String name,IDataModel model,IFormView view,boolean isDbIgnore,int maxLength){
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		fieldprop.setDisplayName(new LocaleString(name));
		fieldprop.setDbIgnore(isDbIgnore);
		targetEntity.addProperty(fieldprop);
		// For an entry grid container, the grid's key must name an EntryProp, and the field is
		// also added to that entry's row type.
		if (targContainer instanceof EntryGrid) {
			((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
		}
		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		TextField textField = new TextField();
		textField.setKey(fieldKey);
		if (maxLength > 0){
			textField.setMaxLength(maxLength);
		}
		// Without entity metadata the field is still added to the runtime type and container, just
		// not registered in the metadata items.
		if(entityMeta != null) {
			textField.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(textField);
		}
		field.setField(textField);
		// Builds the runtime control from the layout and binds it to the given model and view
		// before adding it to the container.
		FieldEdit control = (FieldEdit) field.buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		targContainer.getItems().add(control);
	}
}
