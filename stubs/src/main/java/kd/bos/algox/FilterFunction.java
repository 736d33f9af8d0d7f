// Stand-in for the host's job filter step: keeps the rows it accepts; the layout is unchanged.
package kd.bos.algox;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(RowX row);
}
