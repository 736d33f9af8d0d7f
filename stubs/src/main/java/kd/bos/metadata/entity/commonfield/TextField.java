// Stand-in for the host's text field of entity metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {

    private static final long serialVersionUID = 1L;

    public void setEditStyle(int editStyle) {
        settings.put("editStyle", editStyle);
    }

    public void setTextBtnIcon(String textBtnIcon) {
        settings.put("textBtnIcon", textBtnIcon);
    }

    public void setMaxLength(int maxLength) {
        settings.put("maxLength", maxLength);
    }

    @Override
    public FieldEdit createEdit() {
        return new TextEdit();
    }
}
