// Stand-in for the host's dataset row: values read by index or by field alias/name.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(int index);

    /** Throws AlgoException when no field has that alias or name. */
    Object get(String field);

    String getString(int index);

    String getString(String field);

    BigDecimal getBigDecimal(int index);

    BigDecimal getBigDecimal(String field);
}
