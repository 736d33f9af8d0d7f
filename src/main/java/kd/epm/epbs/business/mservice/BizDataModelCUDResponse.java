/*
 * Carries an Integer result plus a map of custom parameters that stays null until it is set; the
 * code and message go to the parent.
 */
package kd.epm.epbs.business.mservice;

import java.util.Map;

/**
 * Response of a business-model write; the data is the number of rows written.
 */
public class BizDataModelCUDResponse extends EPDMDataResponse<Integer> {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> customParam;

    /**
     * Both values are passed to EPDMDataResponse unchanged.
     */
    public BizDataModelCUDResponse(int code, String message) {
        super(code, message);
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
