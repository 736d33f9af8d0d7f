/*
 * Holds one dimension as a serializable bean: id, number, localized name and dimension type come
 * through the constructor, while model id, description, semantic text, sort order and the list of
 * EpmView objects are set later. Unlike the business model and domain beans, the constructor takes
 * no model id, so modelId stays 0 until setModelId is called.
 */
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

/**
 * 维度实体类
 */
public class EpmDimension implements Serializable {
	private static final long serialVersionUID = -8140748128308768092L;
	private  long id;
	
	private  long modelId; 
	
	private String number; 
	
	private ILocaleString  name;
	
	private DimTypeEnum dimTypeEnum;
	
	private ILocaleString description;     
	
	private ILocaleString semantic;  
	
	private int dseq;
    
	/**
	 * Null until setViews is called; setViews stores the caller's list reference, so changes made
	 * to that list afterwards show through getViews.
	 */
	private List<EpmView> views;
 
	public EpmDimension(long id, String number, ILocaleString name,DimTypeEnum dimTypeEnum) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.dimTypeEnum = dimTypeEnum;
	}
	
	

	public long getId() {
		return id;
	}



	public void setId(long id) {
		this.id = id;
	}



	public long getModelId() {
		return modelId;
	}



	public void setModelId(long modelId) {
		this.modelId = modelId;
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



	public DimTypeEnum getDimTypeEnum() {
		return dimTypeEnum;
	}



	public void setDimTypeEnum(DimTypeEnum dimTypeEnum) {
		this.dimTypeEnum = dimTypeEnum;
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



	public int getDseq() {
		return dseq;
	}



	public void setDseq(int dseq) {
		this.dseq = dseq;
	}



	public List<EpmView> getViews() {
		return views;
	}



	public void setViews(List<EpmView> views) {
		this.views = views;
	}



}
