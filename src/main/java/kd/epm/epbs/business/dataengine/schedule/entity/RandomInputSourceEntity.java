/*
 * Describes a temporary input whose rows are supplied in memory. Param holds a batch size and a
 * map from each column key to its list of values. Both Param constructors assign a freshly
 * generated algorithm key, while the entity itself sets no number or type.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.ID;

/**
 * 临时输入 数据内容组装好，values 为Null 时使用空集合
 *
 */
public class RandomInputSourceEntity extends InputSourceEntity {

	private static final long serialVersionUID = 1L;

	private Param params;

	public static class Param extends InputSourceParamEntity {

		private static final long serialVersionUID = 1L;

		// 切片大小
		private int batchSize;

		// 临时输入内容一个K ， 一个V
		private Map<String, List<Object>> values;

		/**
		 * A null values map becomes an empty map, and a supplied map is kept by reference.
		 */
		public Param(int batchSize, Map<String, List<Object>> values) {
			this.batchSize = batchSize;
			if (null == values) {
				this.values = new HashMap<>(8);
			} else {
				this.values = values;
			}
			this.setAlgoKey(ID.genStringId());
		}

		/**
		 * Leaves batchSize at 0 and values null; only the other constructor substitutes an empty
		 * map.
		 */
		public Param() {
			this.setAlgoKey(ID.genStringId());
		}

		public int getBatchSize() {
			return batchSize;
		}

		public void setBatchSize(int batchSize) {
			this.batchSize = batchSize;
		}

		public Map<String, List<Object>> getValues() {
			return values;
		}

		/**
		 * Stores the argument as given, so null is not replaced by an empty map here.
		 */
		public void setValues(Map<String, List<Object>> values) {
			this.values = values;
		}

	}

	public Param getParams() {
		return params;
	}

	public void setParams(Param params) {
		this.params = params;
	}
}
