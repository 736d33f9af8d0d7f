/*
 * Abstract base for input-source parameters, holding an algorithm key and a route string. The
 * random input parameters fill the key with a generated id.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

/**
 *  输入参数 
 */
public abstract class InputSourceParamEntity implements IEntity{
	
	private static final long serialVersionUID = 1L;
	
	protected String algoKey;
	
	protected String route;

	public String getAlgoKey() {
		return algoKey;
	}

	public void setAlgoKey(String algoKey) {
		this.algoKey = algoKey;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}
	
}
