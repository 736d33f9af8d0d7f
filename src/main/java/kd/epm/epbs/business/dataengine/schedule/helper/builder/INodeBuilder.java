/*
 * Builder contract that turns a node number and an expression of type P, with optional row
 * metadata, into a node of type R.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;

/**
 * <p>字段功能描述：节点实体构造器</p>
 *
 **/
public interface INodeBuilder<R,P> {

    R build(String number, P express, RowMeta rowMeta);

    R build(String number, P express);

    /**
     * Copies each field's name, alias and data type in index order, so a three-field RowMeta gives
     * three entries. A null RowMeta gives an empty array, not null.
     */
    default RowMetaEntity[] buildRowMetaEntity(RowMeta rowMeta){
        if(null == rowMeta){
            return new RowMetaEntity[0];
        }

        int size = rowMeta.getFieldCount();

        RowMetaEntity[] array = new RowMetaEntity[size];

        for (int i = 0; i< size; i++){
            array[i] = new RowMetaEntity(rowMeta.getFieldName(i), rowMeta.getFieldAlias(i), rowMeta.getDataType(i));
        }

        return array;
    }
}
