/*
 * Holds one business domain as a serializable bean, with id, number, localized name and owning
 * model id set by the constructor. The sort order is only set through setDseq and stays 0 until
 * then, and setters overwrite fields without checks.
 */
package kd.epm.epbs.business.model.dimension;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * @Description 业务领域实体类
 *
 */

public class EpmBusinessDomain implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String number;

	private ILocaleString name;

	private int dseq;
	
	private long modelId;

	public EpmBusinessDomain(long id, String number, ILocaleString name, long modelId) {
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

}
