// Stand-in for the host's decimal field of entity metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class DecimalField extends Field {

    private static final long serialVersionUID = 1L;

    public void setZeroShow(boolean zeroShow) {
        settings.put("zeroShow", zeroShow);
    }

    public void setScale(int scale) {
        settings.put("scale", scale);
    }

    public void setDataScope(String dataScope) {
        settings.put("dataScope", dataScope);
    }

    @Override
    public FieldEdit createEdit() {
        return new DecimalEdit();
    }
}
