// Stand-in for the host's text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
