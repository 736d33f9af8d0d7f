/*
 * Base input-source definition extended by the DB, stream, MDD, ORM, random and row sources. It
 * holds an id string, an input type and descriptions of the fields the source yields. The fields
 * are protected so that subclass constructors can fill number and type directly.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;

/**
 * 输入定义
 */
public class InputSourceEntity implements IEntity {

	private static final long serialVersionUID = 1L;

	// 输入源的ID
	protected String number;
	// 输入源的类型
	protected InputTypeEnum type;
	/**
	 * 输入的字段描述
	 */
	protected RowMetaEntity[] rowMeta;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public InputTypeEnum getType() {
		return type;
	}

	public void setType(InputTypeEnum type) {
		this.type = type;
	}

	public RowMetaEntity[] getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMetaEntity[] rowMeta) {
		this.rowMeta = rowMeta;
	}

}
