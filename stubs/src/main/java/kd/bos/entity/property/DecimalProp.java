// Stand-in for the host's decimal field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
