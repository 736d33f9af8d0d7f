/*
 * Contract for transfer expressions, exposing map function type, transfer type and function name.
 * toMap returns a new empty map unless overridden.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;

public interface IExpressEntity extends IEntity {

    public String getMapFuncType();

    public TransferTypeEnum getTransferType();

    public String getFuncName();

    default Map<String, Object> toMap() {

        return new HashMap<>();
    }
}
