/*
 * Describes a streaming cube input of a schedule job. The no-argument constructor fixes the type,
 * and the params map is read and replaced only through the accessors.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

/**
 * Input streaming cube data through the remote MDD query service. params is kept by reference, so entries put
 * into the map later still reach the job JSON.
 */
public class MddStreamInputSourceEntity extends InputSourceEntity {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> params;

    public MddStreamInputSourceEntity() {
        // Every instance built this way gets a newly generated id as its number, unless a caller
        // overwrites it later.
        this.number = ID.genStringId();
        this.type = InputTypeEnum.MDD_STREAM;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
