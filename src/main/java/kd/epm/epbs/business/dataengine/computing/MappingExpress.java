/*
 * Serializable settings of one mapping. on starts as an empty array, so a mapping without
 * conditions can be iterated without a null check, while fields and sources start null. partitions
 * defaults to 1, which makes IFunction.partition return 0 for every row.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.Serializable;

/**
 * One mapping of a MAPCACHE step: the cached datasets to search (sources), the match conditions and the fields to
 * take; partitions says how many sources the rows are spread over.
 */
public class MappingExpress implements Serializable {

    private static final long serialVersionUID = 1L;

    private MappingExpressOn[] on = new MappingExpressOn[0];
    private MappingExpressField[] fields;
    private FuncParam[] sources;
    private int partitions = 1;

    public MappingExpressOn[] getOn() {
        return on;
    }

    public void setOn(MappingExpressOn[] on) {
        this.on = on;
    }

    public MappingExpressField[] getFields() {
        return fields;
    }

    public void setFields(MappingExpressField[] fields) {
        this.fields = fields;
    }

    public FuncParam[] getSources() {
        return sources;
    }

    public void setSources(FuncParam[] sources) {
        this.sources = sources;
    }

    public int getPartitions() {
        return partitions;
    }

    public void setPartitions(int partitions) {
        this.partitions = partitions;
    }
}
