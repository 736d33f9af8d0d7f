// Stand-in for the host's field layout: a control layout showing a field of the entity metadata;
// its runtime control is the field's editor.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp<T extends FieldEdit> extends ControlAp<T> {

    private static final long serialVersionUID = 1L;

    private Field field;
    private Tips ctlTips;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        settings.put("fieldTextAlign", fieldTextAlign);
    }

    public void setLabelWidth(LocaleString labelWidth) {
        settings.put("labelWidth", labelWidth == null ? null : labelWidth.getLocaleValue());
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        settings.put("fireUpdEvt", fireUpdEvt);
    }

    public void setLabelDirection(String labelDirection) {
        settings.put("labelDirection", labelDirection);
    }

    public void setShowTitle(boolean showTitle) {
        settings.put("showTitle", showTitle);
    }

    public void setLock(String lock) {
        settings.put("lock", lock);
    }

    public void setFieldStyle(int fieldStyle) {
        settings.put("fieldStyle", fieldStyle);
    }

    public void setVisible(String visible) {
        settings.put("visible", visible);
    }

    public void setForeColor(String foreColor) {
        settings.put("foreColor", foreColor);
    }

    public void setAlignSelf(String alignSelf) {
        settings.put("alignSelf", alignSelf);
    }

    public void setDisplayFormatString(String displayFormatString) {
        settings.put("displayFormatString", displayFormatString);
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        settings.put("noDisplayScaleZero", noDisplayScaleZero);
    }

    /** The field's editor, keyed by this layout's key and bound to the field's key. */
    @Override
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        FieldEdit edit = field == null ? new FieldEdit() : field.createEdit();
        edit.setKey(getKey());
        edit.setFieldKey(field == null ? getKey() : field.getKey());
        return (T) edit;
    }

    /** The description with the field's under "field". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        if (field != null) {
            m.put("field", field.createControl());
        }
        return m;
    }
}
