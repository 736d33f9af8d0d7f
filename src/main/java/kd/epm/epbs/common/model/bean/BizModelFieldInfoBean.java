/*
 * Records where a union-model field came from, as an immutable, serializable value object.
 */
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

/** Where a union-model field comes from: model, business model and field, and whether it was added as a new field. */
public class BizModelFieldInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long modelId;
    private final long bizModelId;
    /**
     * Unlike the two ids, the field id is a boxed Long and may be null.
     */
    private final Long fieldId;
    private final boolean newField;

    public BizModelFieldInfoBean(long modelId, long bizModelId, Long fieldId, boolean newField) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.fieldId = fieldId;
        this.newField = newField;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public boolean isNewField() {
        return newField;
    }
}
