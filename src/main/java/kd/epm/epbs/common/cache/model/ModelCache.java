package kd.epm.epbs.common.cache.model;

public class ModelCache {

}
