/*
 * Describes a database input source. Each new instance gets a generated string id as its number
 * and the type DB, and params carries its SQL and condition parameters.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

public class DbInputSourceEntity extends InputSourceEntity {

	private static final long serialVersionUID = 1L;

	private InputSourceDbParamEntity params;

	public DbInputSourceEntity() {
		this.number = ID.genStringId();
		this.type = InputTypeEnum.DB;
	}

	public InputSourceDbParamEntity getParams() {
		return params;
	}

	public void setParams(InputSourceDbParamEntity params) {
		this.params = params;
	}
}
