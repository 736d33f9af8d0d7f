// Stand-in for the host's label control: keeps the text it is given and records it on the view.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        record("setText", text);
    }

    public String getText() {
        return text;
    }
}
