package kd.epm.epbs.business.model.bizmodel;

public class MemberDataType {

}
