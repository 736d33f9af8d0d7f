package kd.epm.epbs.business.bd.model;

public class ModelF7ParamContext {

}
