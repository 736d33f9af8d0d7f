/*
 * Decides whether a dimension can be deleted without breaking authorization settings. It reads the
 * dimension from the model cache, then queries "epbs_auth_set" rows whose entry matches the model,
 * the dimension number and the member tree model of the dimension type. It returns a failure
 * carrying a localized message if any such row exists, and success otherwise.
 */
package kd.epm.epbs.business.model.dimension;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description epbs-维度被授权设置引用校验
 */
public class DimAuthSetRuleRef implements IDimDeleteRef{

    @Override
    public DimRefResult check(long id, long modelId) {
        //查询引用该维度的授权设置
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The dimension must be present in the model cache for this id, because its number, name
        // and type are used directly below.
        DimensionBean dim =  modelCache.getDimensionById(id);
        String numberDim = dim.getNumber();
        String memberTreemodel = dim.getDimType().getMemberTreemodel();

        // epbs_auth_set
        QFilter qFilter = new QFilter("model","=",modelId);
        qFilter.and("entryentity.dimnumber","=",numberDim);
        // All three conditions apply together, so a row matches only when one entry names both
        // this dimension number and its member tree model.
        qFilter.and("entryentity.entitynumber","=",memberTreemodel);

        DynamicObjectCollection query = QueryServiceHelper.query("epbs_auth_set", "entryentity.dimnumber,entryentity.entitynumber", qFilter.toArray());
        String msg = "";
        // Any returned row with a non-empty dimnumber marks the dimension as referenced, and the
        // dimension's display name fills the %s.
        if(query.stream().anyMatch(e->StringUtils.isNotEmpty(e.getString("entryentity.dimnumber")))){
            msg = String.format(ResManager.loadKDString("维度“%s”被授权设置引用。","DimAuthSetRuleRef_1","epm-epbs-business"),dim.getNameString());
        }

        if (StringUtils.isNotBlank(msg)) {
            return DimRefResult.failMsg(msg);
        }

        return DimRefResult.success();
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.AUTH_SET;
    }
}
