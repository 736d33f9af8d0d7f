/*
 * Holds a query filter condition as data: a property, a comparison operator, a value and a type
 * string, with nested lists of conditions combined by and or by or. Both constructors start the
 * and and or lists empty, so callers can add to them without null checks unless a setter replaces
 * them.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;

public class QFilterEntity implements IEntity {

	private static final long serialVersionUID = 1L;

	// 类型 name+"Type"
	private String type;
	// 字段名
	private String property;
	// 比较符
	private String cp;
	// 值
	private Object value;

	private List<QFilterEntity> and;

	private List<QFilterEntity> or;

	public QFilterEntity(String property, String cp, Object value, DataType type) {
		this.property = property;
		this.cp = cp;
		this.value = value;
		// Stores the DataType's name with "Type" appended; for example, a name N yields "NType". A
		// null type throws NullPointerException here.
		this.type = type.getName() + "Type";
		this.and = new ArrayList<>(4);
		this.or = new ArrayList<>(4);
	}

	/**
	 * Leaves property, cp, value and type null, while and and or still start empty.
	 */
	public QFilterEntity() {
		this.and = new ArrayList<>(4);
		this.or = new ArrayList<>(4);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<QFilterEntity> getAnd() {
		return and;
	}

	public void setAnd(List<QFilterEntity> and) {
		this.and = and;
	}

	public List<QFilterEntity> getOr() {
		return or;
	}

	public void setOr(List<QFilterEntity> or) {
		this.or = or;
	}

}
