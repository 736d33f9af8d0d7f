/*
 * Concrete context that records the organisation both as text under org and as a Long under orgId,
 * and supports shallow cloning.
 */
package kd.epm.epbs.business.formula.calculate.ctx;

import java.util.List;

import kd.epm.epbs.business.formula.model.CalCommonDim;

/**
 * 计算上下文
 *
 */
public class CalContext extends AbstractCalContext implements Cloneable {

    public CalContext(Long modelId, Long businessId, Long schemeId,Long mainId, List<CalCommonDim > calCommonDims) {
        super(modelId,businessId,schemeId,calCommonDims);
        // String.valueOf turns a null mainId into the text null, while orgId stores the null
        // itself.
        setProperty(PREX_ORG, String.valueOf(mainId));
        setProperty(ORG_ID, mainId);
    }

    public CalContext() {
        super(null,null,null,null);
    }

    @Override
    public String getOrg() {
        return getProperty(PREX_ORG);
    }

    /**
     * Only updates org; orgId keeps its old value.
     */
    public void setOrg(String org) {
        setProperty(PREX_ORG, org);
    }

    public List<CalCommonDim> getCalCommonDims() {
        return super.getCalCommonDims();
    }

    @Override
    public Long getOrgId() {
        return getProperty(ORG_ID);
    }

    @Override
    public CalContext clone() {
        try {
            // Shallow copy: the clone shares the same properties map and dimension list, so
            // setProperty on either is seen by both.
            return (CalContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
