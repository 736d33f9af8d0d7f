/*
 * Declares only a serial version id and inherits all state and behaviour from
 * TempModelF7ParamContext. It is a distinct type whose content is entirely the parent's.
 */
package kd.epm.epbs.business.erp.bean;

import kd.epm.epbs.business.bd.model.TempModelF7ParamContext;

/**
 * The model picker's context for master-data distribution: the models of the apps registered for it.
 */
public class ErpTempModelF7ParamContext extends TempModelF7ParamContext {

    private static final long serialVersionUID = 1L;
}
