/*
 * Holds one business model as a serializable bean: its id, number, localized name and owning model
 * id come through the constructor, while sort order, business domain, type, enabled flag,
 * description, semantic text and the dimension list are filled in afterwards through setters. Each
 * dimension entry is a nested BizModelDim carrying the dimension's number, name, id, view ids and
 * flags. No method validates or copies its input, so getters hand back exactly what was last
 * stored.
 */
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * @Descrpiton 业务模型实体
 *
 */
public class EpmBizModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private long id;

	private String number;

	private ILocaleString name;

	private int dseq;
	
	private long modelId;
	
	private long businessDomainId;
	
	private String type;
	
	/**
	 * Every new instance starts with "1" until setEnable replaces it, and the flag is kept as text
	 * rather than a boolean.
	 */
	private String enable = "1";
	
	private ILocaleString description;
	
	private ILocaleString semantic;

	/**
	 * Stays null until setDims is called, so callers reading getDims must handle null as well as
	 * an empty list.
	 */
	private List<BizModelDim> dims;

	public EpmBizModel(long id, String number, ILocaleString name, long modelId) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.modelId = modelId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public ILocaleString getName() {
		return name;
	}

	public void setName(ILocaleString name) {
		this.name = name;
	}

	public int getDseq() {
		return dseq;
	}

	public void setDseq(int dseq) {
		this.dseq = dseq;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public long getBusinessDomainId() {
		return businessDomainId;
	}

	public void setBusinessDomainId(long businessDomainId) {
		this.businessDomainId = businessDomainId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public ILocaleString getDescription() {
		return description;
	}

	public void setDescription(ILocaleString description) {
		this.description = description;
	}

	public ILocaleString getSemantic() {
		return semantic;
	}

	public void setSemantic(ILocaleString semantic) {
		this.semantic = semantic;
	}

	public List<BizModelDim> getDims() {
		return dims;
	}

	/**
	 * Stores the caller's list itself, so later changes made to that list are visible through
	 * getDims.
	 */
	public void setDims(List<BizModelDim> dims) {
		this.dims = dims;
	}

	/**
	 * One dimension entry of a business model, created with the no-argument constructor and then
	 * populated field by field through setters.
	 */
	public static class BizModelDim implements Serializable {

		private static final long serialVersionUID = 1L;

		private String dimNumber;

		private ILocaleString dimName;
		
		private long dimensionId;

		/**
		 * Null until setViews is called; holds view ids as Long values and keeps the caller's list
		 * reference.
		 */
		private List<Long> views;
		
		private boolean isMetric;
		
		/**
		 * Every new entry starts with data type "2" unless setDataType overrides it.
		 */
		private String dataType = "2";
		
		private String createType;
		
		public BizModelDim() {}

		public String getDimNumber() {
			return dimNumber;
		}

		public void setDimNumber(String dimNumber) {
			this.dimNumber = dimNumber;
		}

		public ILocaleString getDimName() {
			return dimName;
		}

		public void setDimName(ILocaleString dimName) {
			this.dimName = dimName;
		}

		public long getDimensionId() {
			return dimensionId;
		}

		public void setDimensionId(long dimensionId) {
			this.dimensionId = dimensionId;
		}

		public List<Long> getViews() {
			return views;
		}

		public void setViews(List<Long> views) {
			this.views = views;
		}

		public boolean isMetric() {
			return isMetric;
		}

		public void setMetric(boolean isMetric) {
			this.isMetric = isMetric;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public String getCreateType() {
			return createType;
		}

		public void setCreateType(String createType) {
			this.createType = createType;
		}
		
	}

}
