// Stand-in for the host's container layout: a control layout holding child layouts.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;

public class ContainerAp<T extends Container> extends ControlAp<T> {

    private static final long serialVersionUID = 1L;

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The runtime container with the runtime controls of its items. */
    @Override
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        Container c = newContainer();
        c.setKey(getKey());
        for (ControlAp<?> item : items) {
            c.getItems().add(item.buildRuntimeControl());
        }
        return (T) c;
    }

    protected Container newContainer() {
        return new Container();
    }

    /** The description with the descriptions of the items under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Map<String, Object>> l = new ArrayList<>();
        for (ControlAp<?> item : items) {
            l.add(item.createControl());
        }
        m.put(itemsName(), l);
        return m;
    }

    protected String itemsName() {
        return "items";
    }
}
