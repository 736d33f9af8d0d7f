// Stand-in for the host's label control: its text is recorded on the view.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        record("setText", text);
    }
}
