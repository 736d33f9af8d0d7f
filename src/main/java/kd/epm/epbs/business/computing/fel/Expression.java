package kd.epm.epbs.business.computing.fel;

import java.io.Serializable;

import kd.epm.epbs.business.computing.fel.context.FelContext;

/**
 * A mathematical expression.
 */
public interface Expression extends Serializable {
    /**
     * 计算
     */
    public Object eval(FelContext context);
}
