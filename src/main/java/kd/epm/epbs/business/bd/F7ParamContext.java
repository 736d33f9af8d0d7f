package kd.epm.epbs.business.bd;

public class F7ParamContext {

}
