// Stand-in for the host's entry grid layout: its items are the grid's columns.
package kd.bos.metadata.form.control;

import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<EntryGrid> {

    private static final long serialVersionUID = 1L;

    public void setOrderAndFilter(int orderAndFilter) {
        settings.put("orderAndFilter", orderAndFilter);
    }

    @Override
    protected Container newContainer() {
        return new EntryGrid();
    }

    /** The grid's description carries its columns under "columns". */
    @Override
    protected String itemsName() {
        return "columns";
    }
}
