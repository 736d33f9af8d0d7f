/*
 * Describes a row input source with a generated id, the type ROW and a free-form parameter map.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

public class RowInputSourceEntity extends InputSourceEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Shadows the inherited rowMeta. The overridden accessors read and write this field, so the
	 * base class's protected field stays null.
	 */
	private RowMetaEntity[] rowMeta;

	private Map<String, Object> params;

	public RowInputSourceEntity() {
		this.number = ID.genStringId();
		this.type = InputTypeEnum.ROW;
	}

	@Override
	public RowMetaEntity[] getRowMeta() {
		return rowMeta;
	}

	@Override
	public void setRowMeta(RowMetaEntity[] rowMeta) {
		this.rowMeta = rowMeta;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
