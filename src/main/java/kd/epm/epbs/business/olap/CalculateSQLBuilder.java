/*
 * Adds the state of a writing cube statement to SQLBuilder: the dimension list, the compute
 * expressions and the trace id. Each is kept as given by its setter, without copying. Making
 * setCubecatalog public lets a builder filled from JSON set its catalog.
 */
package kd.epm.epbs.business.olap;

import java.util.ArrayList;
import java.util.List;

/**
 * A cube statement that writes: the compute expressions ("left = right") of a save, or the
 * dimension filters of a delete, plus the dimensions whose members are looked up and the id
 * of the data-trace record the write is logged under.
 */
public class CalculateSQLBuilder extends SQLBuilder {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so getDimensions is non-null until it is set to null.
     */
    private List<String> dimensions = new ArrayList<>();
    private String[] computeExpressions;
    private Long dataTraceId;

    /**
     * Leaves the cube catalog unset; only subclasses can use this constructor.
     */
    protected CalculateSQLBuilder() {
    }

    public CalculateSQLBuilder(String cubecatalog) {
        super(cubecatalog);
    }

    /** Public here so that a builder can be read from JSON. */
    @Override
    public void setCubecatalog(String cubecatalog) {
        super.setCubecatalog(cubecatalog);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public String[] getComputeExpressions() {
        return computeExpressions;
    }

    /**
     * The expressions can be passed one by one, as in setComputeExpressions("a = b", "c = d"), and
     * the varargs array is stored as it is.
     */
    public void setComputeExpressions(String... computeExpressions) {
        this.computeExpressions = computeExpressions;
    }

    public Long getDataTraceId() {
        return dataTraceId;
    }

    public void setDataTraceId(Long dataTraceId) {
        this.dataTraceId = dataTraceId;
    }
}
