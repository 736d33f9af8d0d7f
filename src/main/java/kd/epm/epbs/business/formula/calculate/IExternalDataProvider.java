/*
 * Keyed lookup of external data, with containsKey to test whether a key exists.
 */
package kd.epm.epbs.business.formula.calculate;

public interface IExternalDataProvider {
	 Object get(String key);
	 boolean containsKey(String key);
}
