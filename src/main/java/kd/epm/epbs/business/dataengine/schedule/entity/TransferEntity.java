/*
 * Describes one transfer step: its type, id, long number, function expression, the number of its
 * upstream input source or transfer, its input field descriptions and an expression map. The
 * constructors either take the id from the caller, generate one, or generate one with a sequence
 * suffix.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;

/**
 * 转换定义
 *
 */
public class TransferEntity implements IEntity {

	private static final long serialVersionUID = 1L;

	// 转换类型
	protected TransferTypeEnum type;
	// 自定义的转换ID
	protected String number;
	/**
	 * No constructor fills this field; only its setter does.
	 */
	protected String longnumber;
	// 转换表达式
	protected String func;
	// 转换的上游 InputSource OR Transfer 的number
	protected String parent;
	// 输入的meta
	protected RowMetaEntity[] rowMeta;
	// 具体的转换表达式
	protected Map<String, Object> express;

	public TransferEntity(String number) {
		this.number = number;
	}

	public TransferEntity() {
		this.number = ID.genStringId();
	}

	/**
	 * Appends the sequence after an underscore; for example, seq 3 gives the generated id followed
	 * by "_3".
	 */
	public TransferEntity(int seq) {
		this.number = ID.genStringId() + "_" + seq;
	}

	public TransferTypeEnum getType() {
		return type;
	}

	public void setType(TransferTypeEnum type) {
		this.type = type;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getFunc() {
		return func;
	}

	public void setFunc(String func) {
		this.func = func;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public RowMetaEntity[] getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMetaEntity[] rowMeta) {
		this.rowMeta = rowMeta;
	}

	public Map<String, Object> getExpress() {
		return express;
	}

	public void setExpress(Map<String, Object> express) {
		this.express = express;
	}

	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}
}
