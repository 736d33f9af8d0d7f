package kd.epm.epbs.business.model.member;

/**
 * Members of base-data dimensions; exports log under its name.
 */
public class BaseDataMemberService {
}
