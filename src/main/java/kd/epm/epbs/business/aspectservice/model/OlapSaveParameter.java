/*
 * Immutable bundle of what one cube save needs. It is built only through of, which passes its
 * seven arguments straight to the private constructor in the same order.
 */
package kd.epm.epbs.business.aspectservice.model;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

/**
 * What one cube save carries: the cube and model, the save command and its cells, the data-status and
 * currency handling flags, and the trace of the save.
 */
public class OlapSaveParameter {

    private final String cube;
    /**
     * A primitive long, so unlike the Long of AspectServiceProvider the model id can never be null
     * here.
     */
    private final long modelId;
    /**
     * The save command, cell set and trace are kept as the caller passed them, not copied, so
     * later changes the caller makes to those objects show through the getters.
     */
    private final SaveCommandInfo info;
    private final CellSet cellSet;
    private final boolean monitorDataStatus;
    private final boolean handleCurrency;
    private final TraceInfoParam traceInfo;

    private OlapSaveParameter(String cube, long modelId, SaveCommandInfo info, CellSet cellSet,
            boolean monitorDataStatus, boolean handleCurrency, TraceInfoParam traceInfo) {
        this.cube = cube;
        this.modelId = modelId;
        this.info = info;
        this.cellSet = cellSet;
        this.monitorDataStatus = monitorDataStatus;
        this.handleCurrency = handleCurrency;
        this.traceInfo = traceInfo;
    }

    /**
     * Argument order matters: monitorDataStatus comes before handleCurrency, and both are plain
     * booleans, so swapping them still compiles.
     */
    public static OlapSaveParameter of(String cube, long modelId, SaveCommandInfo info, CellSet cellSet,
            boolean monitorDataStatus, boolean handleCurrency, TraceInfoParam traceInfo) {
        return new OlapSaveParameter(cube, modelId, info, cellSet, monitorDataStatus, handleCurrency, traceInfo);
    }

    public String getCube() {
        return cube;
    }

    public long getModelId() {
        return modelId;
    }

    public SaveCommandInfo getInfo() {
        return info;
    }

    public CellSet getCellSet() {
        return cellSet;
    }

    public boolean isMonitorDataStatus() {
        return monitorDataStatus;
    }

    public boolean isHandleCurrency() {
        return handleCurrency;
    }

    public TraceInfoParam getTraceInfo() {
        return traceInfo;
    }
}
