/*
 * Describes a multidimensional-data stream input source. Each new instance gets a generated string
 * id and the type MDD_STREAM, and params carries the cube catalog, model ids and query
 * configuration.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

public class MddStreamInputSourceEntityV2 extends InputSourceEntity {

	private static final long serialVersionUID = 1L;

	private MddStreamInputParamEntity params;

	public MddStreamInputSourceEntityV2() {
		this.number = ID.genStringId();
		this.type = InputTypeEnum.MDD_STREAM;
	}

	public MddStreamInputParamEntity getParams() {
		return params;
	}

	public void setParams(MddStreamInputParamEntity params) {
		this.params = params;
	}
}
