/*
 * Describes one field of a row: its name, an alias and a type string formed from a DataType's name
 * with "Type" appended. The two-argument constructor uses the name as the alias.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.bos.algo.DataType;

/**
 * 字段类别
 *
 */
public class RowMetaEntity implements Cloneable, IEntity {

	private static final long serialVersionUID = 1L;

	// 名称
	private String name;
	// 别名
	private String alias;
	// 字段类型
	private String type;

	public RowMetaEntity() {

	}

	public RowMetaEntity(String name, DataType type) {
		this.name = name;
		this.alias = name;
		this.type = type.getName() + "Type";
	}

	public RowMetaEntity(String name, String alias, DataType type) {
		this.name = name;
		this.alias = alias;
		this.type = type.getName() + "Type";
	}

	/**
	 * Matches when the argument equals either the name or the alias. A null argument never
	 * matches, and a null name or alias simply fails to match.
	 */
	public boolean eq(String nameOrAlias) {

		if (null == nameOrAlias) {
			return false;
		}

		return nameOrAlias.equals(this.name) || nameOrAlias.equals(this.alias);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getType() {
		return type;
	}

	/**
	 * Takes a DataType rather than a string and stores its name with "Type" appended, while
	 * getType returns that stored string.
	 */
	public void setType(DataType type) {
		this.type = type.getName() + "Type";
	}

	@Override
	public RowMetaEntity clone() {
		try {
			return (RowMetaEntity) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot occur, because the class implements Cloneable.
			throw new AssertionError();
		}
	}
}
