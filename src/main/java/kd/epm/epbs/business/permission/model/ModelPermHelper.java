package kd.epm.epbs.business.permission.model;

public class ModelPermHelper {

}
