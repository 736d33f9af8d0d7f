// Stand-in for the host's tree view control.
package kd.bos.form.control;

public class TreeView extends Control {
}
