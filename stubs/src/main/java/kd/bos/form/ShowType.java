// Stand-in for the host's ways to show a form.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NonModal, InContainer, Floating
}
