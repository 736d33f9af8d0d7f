/*
 * Fixed expression descriptor for a flat-map transfer whose map function is DB_STREAM. The
 * constructor sets the enum, and both getMapFuncType and getFuncName return its name. The transfer
 * type is always FLATMAP.
 */
package kd.epm.epbs.business.dataengine.schedule.entity.transfer;

import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.IExpressEntity;

public class FlatMapDbStreamExpressEntity implements IExpressEntity {
    /**
     * Set only in the constructor; any getter call before a subclass changes it yields the
     * DB_STREAM name.
     */
    protected MapFuncTypeEnum mapFuncType;

    public FlatMapDbStreamExpressEntity(){
        mapFuncType = MapFuncTypeEnum.DB_STREAM;
    }
    @Override
    public String getMapFuncType() {
        return mapFuncType.name();
    }

    @Override
    public TransferTypeEnum getTransferType() {
        return TransferTypeEnum.FLATMAP;
    }

    @Override
    public String getFuncName() {
        return mapFuncType.name();
    }


}
