/*
 * A delete-reference check for a dimension, based on the business models held in the model cache.
 * Each business model with at least one field of the dimension adds one RefBean, labelled with its
 * number and name. When no such model exists, the check succeeds.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * A dimension is referenced by every business model of the model that has a field of it.
 */
public class DimBizModelDeleteRef implements IDimDeleteRef {

    @Override
    public DimRefResult check(long id, long modelId) {
        List<RefBean> refs = new ArrayList<>();
        for (BizModelBean bizModel : EpbsModelCacheHelper.get(modelId).getBizModelCollection()) {
            if (!bizModel.getBizModelDimCollection(id).isEmpty()) {
                // The RefBean keeps the dimension id; only the label names the model, e.g. "BM01
                // Sales".
                refs.add(new RefBean(id, bizModel.getNumber() + " " + bizModel.getNameString()));
            }
        }
        return refs.isEmpty() ? DimRefResult.success() : DimRefResult.fail(refs);
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.BIZ_MODEL;
    }
}
