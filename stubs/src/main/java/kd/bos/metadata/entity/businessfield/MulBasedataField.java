// Stand-in for the host's multi-select base data field of entity metadata: the base data entity it offers.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class MulBasedataField extends Field {

    private static final long serialVersionUID = 1L;

    public void setBaseEntityId(String baseEntityId) {
        settings.put("baseEntityId", baseEntityId);
    }

    @Override
    public FieldEdit createEdit() {
        return new MulBasedataEdit();
    }
}
