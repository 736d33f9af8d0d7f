/*
 * Base for page parts (the page, its areas and elements), holding the sign, name, size, label and
 * alignment settings plus a free-form user object map. The constructor sets defaults: a new Style,
 * font size 14 and left text alignment. setDefaultStyle copies these settings onto a ControlAp,
 * adds label, title and required settings when it is a FieldAp, and runs the custom style consumer
 * last so it can override any of them. Subclasses supply bindCtrlMapping and addToFront and may
 * override check.
 */
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;

public abstract class PageBasicInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 唯一标识 */
	private String sign;
	/** 名称 */
	private String name;
	/** 自定义属性 */
	private HashMap<String, Object> userObject;
	/** 样式  */
	private transient Style style;
	/** 字体大小 */
	private int fontSize;
	/** 宽  */
	private LocaleString width;
	/** 高 */
	private LocaleString height;
	/** 标签宽度 */
	private LocaleString labelWidth;
	/** 文字方向 */
	private String labelDirection;
	/** 对齐方式 */
	private String textAlign;
	/** 字段对齐 */
	private String fieldTextAlign;

	private boolean mustInput = false;

	private boolean showLabel = true;
	/**
	 * Set by Page.check before binding so elements can register fields in the entity metadata.
	 */
	protected transient EntityMetadata entityMeta;
	/**
	 * Run at the end of setDefaultStyle, after all built-in settings.
	 */
	protected transient Consumer<ControlAp> customStyle;
	/** 基础资料文本编辑显示样式 */
	private int basedataEditStyle = 0;
	private String lock;

	/**
	 * 长度
	 */
	private int maxLength;

	/**
	 * 可见性设置
	 */
	private String visible;

	public EntityMetadata getEntityMeta() {
		return entityMeta;
	}

	public void setEntityMeta(EntityMetadata entityMeta) {
		this.entityMeta = entityMeta;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public final void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public String getFieldTextAlign() {
		return fieldTextAlign;
	}

	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}

	public String getLabelDirection() {
		return labelDirection;
	}

	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}

	public int getFontSize() {
		return fontSize;
	}

	public final void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * The defaults set here are what setDefaultStyle writes when no setter changed them, e.g. font
	 * size 14 and text align "left".
	 */
	public PageBasicInfo(){
		setStyle(getDefaultStyle());
		setFontSize(14);
		setTextAlign("left");
		userObject = new HashMap<>();
	}

	/**
	 * A second put with the same key replaces the earlier object.
	 */
	public void addUserObject(String key,Object obj){
		userObject.put(key,obj);
	}

	public Object getUserObject(String key){
		return userObject.get(key);
	}

	public LocaleString getWidth() {
		return width;
	}

	public void setWidth(LocaleString width) {
		this.width = width;
	}

	public LocaleString getHeight() {
		return height;
	}

	public void setHeight(LocaleString height) {
		this.height = height;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract void bindCtrlMapping(IFormView view);
	public abstract void addToFront();

	public Style getStyle() {
		return style;
	}

	public final void setStyle(Style style) {
		this.style = style;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public int getLength() {
		return maxLength;
	}

	public void setLength(int maxLength) {
		this.maxLength = maxLength;
	}

	private Style getDefaultStyle(){
		return new Style();
	}

	public void setDefaultStyle(ControlAp controlAp){
		controlAp.setTextAlign(getTextAlign());
		controlAp.setHeight( new LocaleString("40px"));
		// The control's height ends up as this part's height when set, otherwise "40px"; width is
		// written only when set, so otherwise the control keeps its own.
		if (getHeight() != null) {
			controlAp.setHeight(getHeight());
		} else {
			controlAp.setHeight(new LocaleString("40px"));
		}
		controlAp.setFontSize(getFontSize());
		controlAp.setStyle(getStyle());
		if(getWidth() != null){
			controlAp.setWidth(getWidth());
		}
		// Also matches FieldAp subclasses such as EntryFieldAp.
		if(FieldAp.class.isAssignableFrom(controlAp.getClass())) {
			((FieldAp) controlAp).setFieldTextAlign(getFieldTextAlign());
			((FieldAp) controlAp).setLabelWidth(getLabelWidth());
			((FieldAp) controlAp).setFireUpdEvt(true);
			if (getLabelDirection() != null) {
				((FieldAp) controlAp).setLabelDirection(getLabelDirection());
			}
			// mustInput can only switch the field's required flag on, never clear one already set.
			if (isMustInput()) {
				((FieldAp) controlAp).getField().setMustInput(true);
			}
			((FieldAp) controlAp).setShowTitle(isShowLabel());
		}
		if(getCustomStyle() != null){
			getCustomStyle().accept(controlAp);
		}
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/**
	 * Default does nothing; Page overrides it to load and hand out entity metadata.
	 */
	public void check(IFormView view) {}

	private boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public LocaleString getLabelWidth() {
		return labelWidth;
	}

	public void setLabelWidth(LocaleString labelWidth) {
		this.labelWidth = labelWidth;
	}

	public Consumer<ControlAp> getCustomStyle() {
		return customStyle;
	}

	public void setCustomStyle(Consumer<ControlAp> customStyle) {
		this.customStyle = customStyle;
	}

	public int getBasedataEditStyle() {
		return basedataEditStyle;
	}

	public void setBasedataEditStyle(int basedataEditStyle) {
		this.basedataEditStyle = basedataEditStyle;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

}
