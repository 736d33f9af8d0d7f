// Stand-in for the host's date-time field property.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
