/*
 * Builds output nodes. The kind chosen with type() and the node number go into a new OutputEntity,
 * together with row metadata converted by the shared helper, and a non-null expression map becomes
 * its params. The two-argument build passes no RowMeta, which gives an empty row metadata array.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;

public class OutputEntityBuilder implements INodeBuilder<OutputEntity, Map<String,Object>> {

    private OutputTypeEnum type;

    @Override
    public OutputEntity build(String number, Map<String, Object> express, RowMeta rowMeta) {

        // A null rowMeta gives an empty array here, so output nodes can be built without row
        // metadata.
        OutputEntity entity = new OutputEntity(this.type,number, buildRowMetaEntity(rowMeta));

        // A null express skips setParams, so nothing replaces the params the entity starts with.
        if(express != null){
            entity.setParams(express);
        }
        return entity;
    }

    @Override
    public OutputEntity build(String number, Map<String, Object> express) {
        return build(number,express,null);
    }

    public OutputTypeEnum getType() {
        return type;
    }

    /**
     * Sets the kind and returns this builder for chaining. Without it, build passes a null type to
     * the OutputEntity.
     */
    public OutputEntityBuilder type(OutputTypeEnum type) {
        this.type = type;
        return this;
    }
}
