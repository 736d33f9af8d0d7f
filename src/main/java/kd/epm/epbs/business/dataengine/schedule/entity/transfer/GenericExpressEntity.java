/*
 * Configurable expression descriptor: the caller gives the transfer type and a function-type
 * string, and can fill a key/value expression map that toMap returns. The same string serves as
 * both the map function type and the function name.
 */
package kd.epm.epbs.business.dataengine.schedule.entity.transfer;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.IExpressEntity;

public class GenericExpressEntity implements IExpressEntity{

    private String funcType;
    private TransferTypeEnum transferType;
    private Map<String, Object> express;

    /**
     * Starts with an empty map of capacity 8, ready for put.
     */
    public GenericExpressEntity(TransferTypeEnum transferType, String funcType) {
        this.transferType = transferType;
        this.funcType = funcType;
        this.express = new HashMap<>(8);
    }

    public GenericExpressEntity(TransferTypeEnum transferType, String funcType, Map<String, Object> express) {
        this.transferType = transferType;
        this.funcType = funcType;
        // A null map is replaced by an empty one, so toMap never returns null.
        this.express = express != null ? express : new HashMap<>(8);
    }

    @Override
    public String getMapFuncType() {
        return funcType;
    }

    @Override
    public TransferTypeEnum getTransferType() {
        return transferType;
    }

    @Override
    public String getFuncName() {
        return funcType;
    }

    @Override
    public Map<String, Object> toMap() {
        // Hands back the stored map itself, not a copy, so later put calls show up in any map
        // already returned.
        return express;
    }

    public void put(String key, Object value) {
        this.express.put(key, value);
    }
}
