/*
 * Describes a mapping expression. It holds join conditions in on, each pairing a field name with a
 * function parameter, along with output fields, source function parameters and a partition count.
 * All fields except partitions stay null until set.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import kd.epm.epbs.business.dataengine.computing.MappingExpressField;

public class MappingExpressEntity implements IEntity {

	private static final long serialVersionUID = 1L;

	private MappingExpressOnEntity[] on;

	private MappingExpressField[] fields;

	private FuncParamEntity[] sources;

	/**
	 * Defaults to 1 when never set. The setter stores any int, including zero or negative values.
	 */
	private int partitions = 1;

	public MappingExpressOnEntity[] getOn() {
		return on;
	}

	public void setOn(MappingExpressOnEntity[] on) {
		this.on = on;
	}

	public MappingExpressField[] getFields() {
		return fields;
	}

	public void setFields(MappingExpressField[] fields) {
		this.fields = fields;
	}

	public FuncParamEntity[] getSources() {
		return sources;
	}

	public void setSources(FuncParamEntity[] sources) {
		this.sources = sources;
	}

	public int getPartitions() {
		return partitions;
	}

	public void setPartitions(int partitions) {
		this.partitions = partitions;
	}
}
