// Stand-in for the host's long integer field of entity metadata (a decimal field without scale), shown in an integer editor.
package kd.bos.metadata.entity.commonfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;

public class BigIntField extends DecimalField {

    private static final long serialVersionUID = 1L;

    @Override
    public FieldEdit createEdit() {
        return new IntegerEdit();
    }
}
