// Stand-in for the host's integer (a decimal property) field property.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {

    private static final long serialVersionUID = 1L;
}
