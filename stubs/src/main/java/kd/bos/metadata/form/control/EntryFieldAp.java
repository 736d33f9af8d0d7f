// Stand-in for the host's field layout inside an entry grid (a grid column).
package kd.bos.metadata.form.control;

import kd.bos.form.field.FieldEdit;

public class EntryFieldAp extends FieldAp<FieldEdit> {

    private static final long serialVersionUID = 1L;

    public void setSummary(int summary) {
        settings.put("summary", summary);
    }

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        settings.put("f7MultipleSelect", f7MultipleSelect);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        settings.put("quickAddNew", quickAddNew);
    }
}
