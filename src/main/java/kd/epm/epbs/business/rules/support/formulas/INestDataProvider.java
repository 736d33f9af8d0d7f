/*
 * Reads calculated cell values by key, either converted or in raw stored form.
 */
package kd.epm.epbs.business.rules.support.formulas;

public interface INestDataProvider {
    Object get(String key);

    /**
     * 原始值
     */
    Object getOriginal(String key);

    boolean containsKey(String ref);
}
