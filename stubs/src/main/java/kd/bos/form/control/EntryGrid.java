// Stand-in for the host's entry grid: a container whose child controls are the grid's columns; on a view it
// shows the entry of its key, so the view's entity type gets an entry property of that key if it has none.
package kd.bos.form.control;

import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;

public class EntryGrid extends Container {

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        if (view != null && getKey() != null && view.getModel() != null
                && !view.getModel().getDataEntityType().getProperties().containsKey(getKey())) {
            EntryProp entry = new EntryProp();
            entry.setName(getKey());
            view.getModel().getDataEntityType().addProperty(entry);
        }
    }
}
