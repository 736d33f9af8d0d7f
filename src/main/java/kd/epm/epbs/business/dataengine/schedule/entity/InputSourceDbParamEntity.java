/*
 * Holds the parameters of a database input: the SQL text and the parameter entities for its
 * conditions, plus the inherited algorithm key and route.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

/**
 * DB 输入
 */
public class InputSourceDbParamEntity extends InputSourceParamEntity {

	private static final long serialVersionUID = 1L;

	// 输入SQL
	private String sql;
	// 输入参数 条件
	private ParamEntity[] params;

	public InputSourceDbParamEntity(String sql, ParamEntity[] params) {
		this.sql = sql;
		this.params = params;
	}

	/**
	 * Leaves sql and params null until their setters run.
	 */
	public InputSourceDbParamEntity() {

	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public ParamEntity[] getParams() {
		return params;
	}

	public void setParams(ParamEntity[] params) {
		this.params = params;
	}	
	
}
