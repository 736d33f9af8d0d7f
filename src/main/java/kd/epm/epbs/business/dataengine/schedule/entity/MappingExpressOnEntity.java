/*
 * Holds one join condition of a mapping expression: a left-hand field name paired with a
 * right-hand function parameter.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

public class MappingExpressOnEntity implements IEntity {

	private static final long serialVersionUID = 1L;

	private String left;

	private FuncParamEntity right;

	public MappingExpressOnEntity(String left, FuncParamEntity right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * Leaves left and right null, to be filled through the setters.
	 */
	public MappingExpressOnEntity() {		
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public FuncParamEntity getRight() {
		return right;
	}

	public void setRight(FuncParamEntity right) {
		this.right = right;
	}
}
