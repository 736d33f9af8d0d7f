/*
 * Wraps a BizResultDataSet query result with a session value, optional custom parameters and a
 * flag for results exceeding a count limit, and can deep-copy itself.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BizDataModelResponse extends EPDMDataResponse<BizResultDataSet> {

    private String session;
    /**
     * custom param，optional
     */
    protected Map<String, Object> customParam;

    /**
     * 数据量是否超出限制，默认否
     */
    private boolean countExceedLimit = false;

    public BizDataModelResponse(int code, String message) {
        super(code, message);
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Returns the result's field names as a fixed-size list backed by the name array, or a new
     * empty list when there is no data or row metadata.
     */
    public List<String> selectList() {
        List<String> rs = new ArrayList<>(8);
        if (null != super.getData() && null != super.getData().getRowMeta()) {
            return Arrays.asList(super.getData().getRowMeta().getFieldNames());
        }
        return rs;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public boolean isCountExceedLimit() {
        return countExceedLimit;
    }

    public void setCountExceedLimit(boolean countExceedLimit) {
        this.countExceedLimit = countExceedLimit;
    }

    /**
     * Copies code, message and session; custom parameters go into a new map only when non-empty,
     * so an empty map becomes null in the clone; the pager is cloned, the where value is passed as
     * is, and data is deep-cloned when present.
     */
    public BizDataModelResponse deepClone() {
        BizDataModelResponse clone = new BizDataModelResponse(this.getCode(), this.getMessage());
        clone.setSession(this.getSession());
        if (null != this.getCustomParam() && !this.getCustomParam().isEmpty()) {
            clone.setCustomParam(new HashMap<String, Object>(4));
            clone.getCustomParam().putAll(this.getCustomParam());
        }
        clone.setPager(this.getPager().clone());
        clone.setWhere(this.getWhere());
        if (null != this.getData()) {
            clone.setData(this.getData().deepClone());
        } else {
            clone.setData(null);
        }
        return clone;
    }
}
