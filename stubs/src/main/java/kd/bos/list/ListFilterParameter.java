// Stand-in for the host's list filter parameter: the filter a list shows its rows by.
package kd.bos.list;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
