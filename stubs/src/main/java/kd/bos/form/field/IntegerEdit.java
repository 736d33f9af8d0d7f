// Stand-in for the host's integer field editor.
package kd.bos.form.field;

public class IntegerEdit extends FieldEdit {
}
