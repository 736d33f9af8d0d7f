// Stand-in for the host's long integer (a decimal property) field property.
package kd.bos.entity.property;

public class BigIntProp extends DecimalProp {

    private static final long serialVersionUID = 1L;
}
