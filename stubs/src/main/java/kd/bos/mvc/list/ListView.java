// Stand-in for the host's list view: a view whose show parameter is a list show parameter.
package kd.bos.mvc.list;

import host.View;
import kd.bos.list.ListShowParameter;

public class ListView extends View {

    public ListView(ListShowParameter parameter) {
        super(parameter);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }
}
