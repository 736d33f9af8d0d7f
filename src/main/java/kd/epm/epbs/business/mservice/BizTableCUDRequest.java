/*
 * A write request whose target table is named only by a data-model id, stored in the inherited
 * dataModelId field; the no-argument constructor leaves that id unset.
 */
package kd.epm.epbs.business.mservice;

/**
 * Write request on a data model's table, named by the data model id alone (no business model).
 */
public class BizTableCUDRequest extends BizDataModelCUDRequest {

    private static final long serialVersionUID = 1L;

    public BizTableCUDRequest() {
        super();
    }

    public BizTableCUDRequest(Long dataModelId) {
        super();
        this.dataModelId = dataModelId;
    }
}
