package kd.epm.epbs.business.dataengine.schedule.entity;

import java.io.Serializable;

/**
 * Marker of the job configuration entities, which are serialized into the job JSON.
 */
public interface IEntity extends Serializable {
}
