// Stand-in for the host's date-time field of entity metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;

public class DateTimeField extends Field {

    private static final long serialVersionUID = 1L;

    @Override
    public FieldEdit createEdit() {
        return new DateTimeEdit();
    }
}
