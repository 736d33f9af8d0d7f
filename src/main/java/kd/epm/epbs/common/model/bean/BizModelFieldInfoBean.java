package kd.epm.epbs.common.model.bean;

public class BizModelFieldInfoBean {

}
