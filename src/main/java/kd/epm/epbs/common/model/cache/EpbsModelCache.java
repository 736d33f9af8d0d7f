package kd.epm.epbs.common.model.cache;

public class EpbsModelCache {

}
