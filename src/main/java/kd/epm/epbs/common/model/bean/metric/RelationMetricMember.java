/*
 * Turns a business-model metric field into a member of the metric dimension. The field's id,
 * number and name go to MemberBean, and its dynamic-calc flag, read once here, decides the storage
 * type.
 */
package kd.epm.epbs.common.model.bean.metric;

import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/** A metric field of a business model shown as a member of its metric dimension. */
public class RelationMetricMember extends MemberBean {

    private static final long serialVersionUID = 1L;

    private final boolean dynamicCalcMetric;

    public RelationMetricMember(IBizModelDim metricField) {
        super(metricField.getId(), metricField.getNumber(), metricField.getNameString());
        this.dynamicCalcMetric = metricField.isDynamicCalcMetric();
    }

    public boolean isDynamicCalcMetric() {
        return dynamicCalcMetric;
    }

    @Override
    public String getStorageType() {
        // The flag is final, so a member built from a dynamic-calc field always reports the
        // dynamic storage type and every other member reports the stored type.
        return dynamicCalcMetric ? MemberStorageTypeEnum.DYNAMIC_CALC.getValue() : MemberStorageTypeEnum.STORED.getValue();
    }
}
