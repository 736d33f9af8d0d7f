/*
 * Immutable holder of a model id, a cube number and the commands that
 * OlapAuditService.enhanceCommandWithAuditReal stamps with audit information.
 */
package kd.epm.epbs.business.log.audit;

import java.io.Serializable;
import java.util.List;

import kd.bos.olap.dataSources.CommandInfo;

/**
 * The cube commands of one model and cube that get audit information attached.
 */
public class OlapAuditContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final String cubeNumber;
    /**
     * Stored as given, so the service changes the caller's own command objects.
     */
    private final List<CommandInfo> commandInfos;

    public OlapAuditContext(Long modelId, String cubeNumber, List<CommandInfo> commandInfos) {
        this.modelId = modelId;
        this.cubeNumber = cubeNumber;
        this.commandInfos = commandInfos;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public List<CommandInfo> getCommandInfos() {
        return commandInfos;
    }
}
