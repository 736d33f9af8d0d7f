/*
 * Fixed expression descriptor for a plain map transfer that uses the EMPTY map function. The
 * constructor sets the enum, and both name getters return its name. The transfer type is always
 * MAP.
 */
package kd.epm.epbs.business.dataengine.schedule.entity.transfer;

import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.IExpressEntity;

public class MapEmptyExpressEntity implements IExpressEntity{

    /**
     * Set only in the constructor; both getMapFuncType and getFuncName read it.
     */
    protected MapFuncTypeEnum mapFuncType;

    public MapEmptyExpressEntity(){
        mapFuncType = MapFuncTypeEnum.EMPTY;
    }

    @Override
    public String getMapFuncType() {
        return mapFuncType.name();
    }

    @Override
    public TransferTypeEnum getTransferType() {
        return TransferTypeEnum.MAP;
    }

    @Override
    public String getFuncName() {
        return mapFuncType.name();
    }
}
