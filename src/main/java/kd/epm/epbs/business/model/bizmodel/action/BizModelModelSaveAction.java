/*
 * Wraps the epbs_bizmodel row being saved and checks its field rows. Failed checks throw
 * KDBizException with a localized message instead of returning a status. validateAndResetRefField
 * runs on one field row at a time and may change that row.
 */
package kd.epm.epbs.business.model.bizmodel.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Saving the fields of one business model (its epbs_bizmodel row).
 */
public class BizModelModelSaveAction {

    private final DynamicObject bizModel;

    public BizModelModelSaveAction(DynamicObject bizModel) {
        this.bizModel = bizModel;
    }

    public DynamicObject getBizModel() {
        return bizModel;
    }

    /**
     * Checks a field row (epbs_relationmodelentity) of the business model and resets what its type does not
     * use: the number must be set and not taken by another field of numberFieldMap (number to row); a
     * dimension field must name a dimension of the model; a field of no dimension keeps no dimension and no
     * member views.
     */
    public void validateAndResetRefField(BizModelBean bizModelBean, Map<String, DynamicObject> numberFieldMap, DynamicObject field) {
        String number = field.getString("number");
        // Checked first so that the duplicate check below always has a number to look up.
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("字段编码不能为空。", "BizModelModelSaveAction_1", "epm-epbs-business"));
        }
        DynamicObject other = numberFieldMap.get(number);
        // Finding the field itself is allowed. With "amount" mapped to the row of id 5, the field
        // of id 5 passes and a field of id 7 with that number throws.
        if (other != null && other.getLong("id") != field.getLong("id")) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段编码“%s”已存在。", "BizModelModelSaveAction_2", "epm-epbs-business"), number));
        }
        String type = field.getString("type");
        if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
            long dimensionId = field.getLong("dimension_id");
            // A zero id means no dimension was chosen; a non-zero id must still be a key of the
            // model's dimension map.
            if (dimensionId == 0 || !bizModelBean.getModelCache().getDimensionMap().containsKey(dimensionId)) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”的维度不存在。", "BizModelModelSaveAction_3", "epm-epbs-business"), number));
            }
        } else if (!RelationTypeEnum.BASICDATA.getType().equals(type)) {
            field.set("dimension", 0L);
            field.set("dimension_id", 0L);
            // The null check covers a row that has no dimmembers collection.
            if (field.getDynamicObjectCollection("dimmembers") != null) {
                field.getDynamicObjectCollection("dimmembers").clear();
            }
        }
    }
}
