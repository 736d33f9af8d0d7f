/*
 * Describes an ORM input source. The nested Param names the entity to query, the fields to select
 * as a single string and a list of filter entities, alongside the inherited algorithm key and
 * route. Nothing here sets number or type, so both stay null until set.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.List;

public class OrmInputSourceEntity extends InputSourceEntity {

	private static final long serialVersionUID = 1L;

	private Param params;

	public static class Param extends InputSourceParamEntity {

		private static final long serialVersionUID = 1L;

		private String entityName;

		private String selectFields;

		private List<QFilterEntity> filters;

		/**
		 * Keeps the filter list by reference, so later changes to the caller's list show through.
		 */
		public Param(String entityName, String selectFields, List<QFilterEntity> filters) {
			this.entityName = entityName;
			this.selectFields = selectFields;
			this.filters = filters;
		}

		/**
		 * Leaves entityName, selectFields and filters null.
		 */
		public Param() {
		}

		public String getEntityName() {
			return entityName;
		}

		public void setEntityName(String entityName) {
			this.entityName = entityName;
		}

		public String getSelectFields() {
			return selectFields;
		}

		public void setSelectFields(String selectFields) {
			this.selectFields = selectFields;
		}

		public List<QFilterEntity> getFilters() {
			return filters;
		}

		public void setFilters(List<QFilterEntity> filters) {
			this.filters = filters;
		}
	}

	public Param getParams() {
		return params;
	}

	public void setParams(Param params) {
		this.params = params;
	}
}
