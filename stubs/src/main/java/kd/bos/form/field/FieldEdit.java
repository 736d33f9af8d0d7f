// Stand-in for the host's field editor: a control bound to a field of the view's data model (in an entry or not).
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private IDataModel model;
    private String fieldKey;
    private String entryKey;

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
