// Stand-in for the host's form control: a key on a view; what it is told to change is recorded on the view.
package kd.bos.form.control;

import host.View;
import kd.bos.form.IFormView;

public class Control {

    private String key;
    private IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Records on the stand-in view what this control was told (method and value). */
    protected void record(String method, Object value) {
        if (view instanceof View) {
            ((View) view).record(method + ":" + key, value);
        }
    }
}
