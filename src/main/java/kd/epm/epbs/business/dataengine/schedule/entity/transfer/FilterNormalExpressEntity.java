/*
 * Describes a NORMAL filter step of a transfer and renders it to the map form of the job. The
 * map-function type and the function name are both the NORMAL constant name, and the transfer type
 * is always FILTER.
 */
package kd.epm.epbs.business.dataengine.schedule.entity.transfer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.computing.FilterFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.IExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;

/**
 * Express of a NORMAL filter: a condition with "?" placeholders and one parameter per placeholder, in order.
 */
public class FilterNormalExpressEntity implements IExpressEntity {

    private static final long serialVersionUID = 1L;

    private String condition;
    /**
     * The list goes into the map as the same object, so changes made to it afterwards also show in
     * the map.
     */
    private List<ParamEntity> params;

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setParams(List<ParamEntity> params) {
        this.params = params;
    }

    @Override
    public String getMapFuncType() {
        return FilterFuncTypeEnum.NORMAL.name();
    }

    @Override
    public TransferTypeEnum getTransferType() {
        return TransferTypeEnum.FILTER;
    }

    @Override
    public String getFuncName() {
        return FilterFuncTypeEnum.NORMAL.name();
    }

    @Override
    public Map<String, Object> toMap() {
        // A value whose setter was never called is put as a null entry; the key is still present.
        Map<String, Object> map = new HashMap<>(2);
        map.put("condition", condition);
        map.put("params", params);
        return map;
    }
}
