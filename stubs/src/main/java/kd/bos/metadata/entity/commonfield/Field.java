// Stand-in for the host's field of entity metadata; the stand-in also names the editor it is shown in.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public class Field extends EntityItem {

    private static final long serialVersionUID = 1L;

    private transient EntityMetadata entityMetadata;

    public void setMustInput(boolean mustInput) {
        settings.put("mustInput", mustInput);
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    /** The runtime editor of this kind of field (stand-in hook for FieldAp.buildRuntimeControl). */
    public FieldEdit createEdit() {
        return new FieldEdit();
    }

    /** The field's key and settings, as a control description carries them. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", getKey());
        m.put("type", getClass().getSimpleName());
        m.putAll(settings);
        return m;
    }
}
