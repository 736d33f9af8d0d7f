/*
 * Builds the query parameters for a multidimensional-data stream input from a model id and a
 * business model id. The two filled constructors store the ids and call init. init looks up the
 * business model in the model cache, uses its cube as the catalog and fills in any missing
 * dimensions and measures from the business model's dimensions. The nested Config carries the
 * dimension, measure and group numbers, member filters, measure filters and batch size. The
 * no-argument constructor skips init, so the catalog and config stay null.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;

public class MddStreamInputParamEntity extends InputSourceParamEntity {

	private static final long serialVersionUID = 1L;

	// Cube Catalog
	private String cubeCatalog;
	// 模型
	private Long modelId;
	// bizModelId ，ModelCache 包含
	private Long bizModelId;
	// 配置
	private Config cfg;

	/**
	 * Query selection for the stream. batchSize defaults to 10000; among the other fields, init
	 * fills only dims and measures when they are missing.
	 */
	public static class Config implements IEntity {

		private static final long serialVersionUID = 1L;

		// 维度成员的number
		private Set<String> dims;

		// 指标成员的 number
		private Set<String> measures;

		// 分组字段的 number
		private Set<String> group;

		// 过滤
		private Map<String, List<String>> filters;
		
		// 指标过滤
		private Map<String, String> measureFilter;

        
        private int batchSize = 10000;

		public Set<String> getDims() {
			return dims;
		}

		public void setDims(Set<String> dims) {
			this.dims = dims;
		}

		public Set<String> getMeasures() {
			return measures;
		}

		public void setMeasures(Set<String> measures) {
			this.measures = measures;
		}

		public Set<String> getGroup() {
			return group;
		}

		public void setGroup(Set<String> group) {
			this.group = group;
		}

		public Map<String, List<String>> getFilters() {
			return filters;
		}

		public void setFilters(Map<String, List<String>> filters) {
			this.filters = filters;
		}

		public Map<String, String> getMeasureFilter() {
			return measureFilter;
		}

		public void setMeasureFilter(Map<String, String> measureFilter) {
			this.measureFilter = measureFilter;
		}

		public int getBatchSize() {
			return batchSize;
		}

		public void setBatchSize(int batchSize) {
			this.batchSize = batchSize;
		}

	}	

	/**
	 * init runs first, creating a new Config because cfg is still null, and the filters are then
	 * stored on that Config.
	 */
	public MddStreamInputParamEntity(Long modelId, Long bizModelId, Map<String, List<String>> filters) {
		this.modelId = modelId;
		this.bizModelId = bizModelId;
		this.init();
		this.cfg.setFilters(filters);
	}

	/**
	 * The given cfg is stored before init, so init adds dims and measures to that same object in
	 * place. Passing null gets a new Config.
	 */
	public MddStreamInputParamEntity(Long modelId, Long bizModelId, Config cfg) {
		this.modelId = modelId;
		this.bizModelId = bizModelId;
		this.cfg = cfg;
		this.init();
	}

	public MddStreamInputParamEntity() {

	}
	
	/**
	 * Throws EpbsDBException with CUD_1001 when the business model id is not found in the model's
	 * cache; the message carries the model id, not the business model id.
	 */
	private void init() {
		ModelCache modelCache = ModelCacheHelper.get(this.modelId);
		AbstractBizModelBean modelBean = modelCache.getBizModelById(this.bizModelId);
		if (modelBean == null) {
			throw new EpbsDBException(DataEngineErrorCode.CUD_1001, String.format("Null BizModel Error:%s", this.modelId));
		}
		this.cubeCatalog = modelBean.getCube();		
		if(null == this.cfg) {
			this.cfg = new Config();
		}
		// For a multi model that is not an extension model, measures are replaced by a new set
		// holding only the measure key, which drops any caller-supplied measures. As a result
		// msuEmpty is false, and only dims can still be defaulted.
		if(modelBean.isMultiAndNotExtModel()) {
			cfg.setMeasures(new HashSet<>(2));
			cfg.getMeasures().add(DimConstant.MEASURE_KEY);			
		}
		// Example: with dims {A} and no measures, on a business model with dimensions A and B and
		// metric M, the result is dims {A} and measures {M}. A list is filled only when it is
		// empty or null, and then it receives every non-metric or every metric dimension.
		boolean dimEmpty = CollectionUtils.isEmpty(cfg.getDims());
		boolean msuEmpty = CollectionUtils.isEmpty(cfg.getMeasures());
		if(dimEmpty || msuEmpty) {
			Collection<IBaseBizModelDim> bizModelDimCollection = modelBean.getBizModelDimCollection();
			for(IBaseBizModelDim iBaseBizModelDim : bizModelDimCollection) {				
				if(msuEmpty) {
					if(iBaseBizModelDim.isMetric()) {
						if(null == cfg.getMeasures()) {
							cfg.setMeasures(new HashSet<>(8));
						}
						cfg.getMeasures().add(iBaseBizModelDim.getNumber());
					}
				}
				if(dimEmpty) {
					if(!iBaseBizModelDim.isMetric()) {
						if(null == cfg.getDims()) {
							cfg.setDims(new HashSet<>(8));
						}
						cfg.getDims().add(iBaseBizModelDim.getNumber());
					}
				}
			}
		}
	}
	
	

	public String getCubeCatalog() {
		return cubeCatalog;
	}

	public void setCubeCatalog(String cubeCatalog) {
		this.cubeCatalog = cubeCatalog;
	}

	/**
	 * Unboxes modelId, so this throws NullPointerException when the field is null, as it is after
	 * the no-argument constructor. getBizModelId behaves the same way.
	 */
	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public long getBizModelId() {
		return bizModelId;
	}

	public void setBizModelId(long bizModelId) {
		this.bizModelId = bizModelId;
	}

	public Config getCfg() {
		return cfg;
	}

	public void setCfg(Config cfg) {
		this.cfg = cfg;
	}		
}
