/*
 * Plain serializable record of a distribution notice, written and read by McSchemeNoticeService.
 * The id is a boxed Long and stays null unless set, as queryList does. The scheme, batch and model
 * ids are primitives that default to 0.
 */
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

/**
 * A notice that a distribution scheme's batch reached a target model (and business model) of a tenant.
 */
public class McSchemeNoticeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private long schemeId;
    private long batchId;
    private long tarModelId;
    private long tarBizModelId;
    private String tenantInfo;
    /**
     * Holds a McSchemeNoticeStatusEnum code string such as "0", not the enum itself; getByCode
     * turns it back into the enum.
     */
    private String status;
    private String msg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public long getTarModelId() {
        return tarModelId;
    }

    public void setTarModelId(long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public long getTarBizModelId() {
        return tarBizModelId;
    }

    public void setTarBizModelId(long tarBizModelId) {
        this.tarBizModelId = tarBizModelId;
    }

    public String getTenantInfo() {
        return tenantInfo;
    }

    public void setTenantInfo(String tenantInfo) {
        this.tenantInfo = tenantInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
