// Stand-in for the host's multi-select basedata value: a collection of link rows.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;
}
