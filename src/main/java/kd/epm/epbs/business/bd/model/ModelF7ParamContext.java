package kd.epm.epbs.business.bd.model;

import kd.epm.epbs.business.bd.F7ParamContext;

/**
 * Parameters of the model picker itself; a selection there is remembered per form and model.
 */
public abstract class ModelF7ParamContext extends F7ParamContext {

    private static final long serialVersionUID = 1L;
}
