/*
 * Describes an algorithm output: its id, the id of the upstream node it reads from, output type,
 * field descriptions, a parameter map, update mode, route and table. Every constructor starts
 * params as an empty map. Two constructors generate the id, and the third takes the id from the
 * caller.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;

/**
 * 算法输出
 *
 */
public class OutputEntity implements IEntity {

	private static final long serialVersionUID = 1L;

	// 输出的ID
	protected String number;
	// 上游的ID
	protected String parent;
	// 输出的类别
	protected OutputTypeEnum type;
	// 输出的字段描述
	protected RowMetaEntity[] rowMeta;
	// 输出的定义（参数）
	protected Map<String, Object> params;
	// 数据更新方式
	protected String update;
	// 数据路由
	protected String route;
	// table
	protected String table;

	/**
	 * Generates the id and leaves parent, type, rowMeta, update, route and table null.
	 */
	public OutputEntity() {
		this.number = ID.genStringId();
		this.params = new HashMap<>(4);
	}

	/**
	 * For an output attached to an upstream node: generates the id and records the parent's id.
	 */
	public OutputEntity(String parent, OutputTypeEnum type, RowMetaEntity[] rowMeta) {
		this.number = ID.genStringId();
		this.parent = parent;
		this.type = type;
		this.rowMeta = rowMeta;
		this.params = new HashMap<>(4);
	}

	/**
	 * Uses the caller's number instead of a generated id and leaves parent null. The type comes
	 * first here, while the other three-argument constructor takes parent first.
	 */
	public OutputEntity(OutputTypeEnum type, String number, RowMetaEntity[] rowMeta) {
		this.number = number;
		this.type = type;
		this.rowMeta = rowMeta;
		this.params = new HashMap<>(4);
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public OutputTypeEnum getType() {
		return type;
	}

	public void setType(OutputTypeEnum type) {
		this.type = type;
	}

	public RowMetaEntity[] getRowMeta() {
		return rowMeta;
	}

	public void setRowMeta(RowMetaEntity[] rowMeta) {
		this.rowMeta = rowMeta;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Replaces the map outright, so passing null undoes the empty map set by the constructors.
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public String getUpdate() {
		return update;
	}

	public void setUpdate(String update) {
		this.update = update;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

}
