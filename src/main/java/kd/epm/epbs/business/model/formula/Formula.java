/*
 * Serializable bean holding a formula's number, catalog, name, description, guide page, parameter
 * list and the current and old link-method maps, with plain getters and setters.
 */
package kd.epm.epbs.business.model.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Formula implements Serializable {
    /**
     * 编码
     */
    private String number;
    /**
     * 分类
     */
    private String catalog;
    /**
     * 名称
     */
    private String name;
    /**
     * 说明
     */
    private String description;
    /**
     * 引导页
     */
    private String guidepage;


    private Integer minArgs;

    private boolean isSupportedBatch;

    private String floatParam;
    /**
     * 参数
     */
    private List<Map<String, Object>> param;
    /**
     * 联动方案
     */
    private Map<String, String> linkMethod;
    /**
     * 联动方案（旧）
     */
    private Map<String, String> linkMethodOld;

    public String getFloatParam() {
        return floatParam;
    }

    public void setFloatParam(String floatParam) {
        this.floatParam = floatParam;
    }

    /**
     * Returns the primitive field; the matching setter takes a Boolean and unboxes it, so passing
     * null throws a NullPointerException.
     */
    public boolean getSupportedBatch() {
        return isSupportedBatch;
    }

    public void setSupportedBatch(Boolean supportedBatch) {
        isSupportedBatch = supportedBatch;
    }

    public Integer getMinArgs() {
        return minArgs;
    }

    public void setMinArgs(Integer minArgs) {
        this.minArgs = minArgs;
    }

    /**
     * Upper-cases with a fixed English locale so the result does not change with the server's
     * default locale.
     */
    public String getNumber() {
        if (number != null) {
            // The upper-cased value is written back into the field; for example "sum" set earlier
            // reads, and then stays stored, as "SUM". A null number is returned unchanged.
            number = this.number.toUpperCase(Locale.ENGLISH);
        }
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the stored list itself, so changes made by callers change this formula's parameters.
     */
    public List<Map<String, Object>> getParam() {
        return param;
    }

    public void setParam(List<Map<String, Object>> param) {
        this.param = param;
    }

    public String getGuidepage() {
        return guidepage;
    }

    public void setGuidepage(String guidepage) {
        this.guidepage = guidepage;
    }

    public Map<String, String> getLinkMethod() {
        return linkMethod;
    }

    public void setLinkMethod(Map<String, String> linkMethod) {
        this.linkMethod = linkMethod;
    }

    public Map<String, String> getLinkMethodOld() {
        return linkMethodOld;
    }

    public void setLinkMethodOld(Map<String, String> linkMethodOld) {
        this.linkMethodOld = linkMethodOld;
    }
}
