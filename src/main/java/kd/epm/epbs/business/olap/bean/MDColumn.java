/*
 * Pairs a column name with its column index; getMdName and getName return the same field, and
 * toString prints both.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;

public class MDColumn implements Serializable {

	private String name;
	private int colIndex;

	public MDColumn(){}

	public MDColumn(String name, int colIndex) {
		super();
		this.name = name;
		this.colIndex = colIndex;
	}

	public String getMdName() {
		return name;
	}

	public int getColIndex() {
		return colIndex;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	@Override
	public String toString() {
		return String.format("idx:%d name:%s",colIndex,name);
	}

	
}
