package kd.epm.epbs.business.bd.model;

public class UserDistributeServiceHelper {

}
