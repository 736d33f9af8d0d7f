/*
 * Runs the dimension-delete reference checks for one dimension in one model and returns the first
 * result that reports a reference. getInstance builds the helper class named in the app
 * configuration of the model's source app, so a configured subclass can take its place, and then
 * sets the dimension and model ids. hasRef() walks the shared rule list in order, and hasRef(rule)
 * builds a message when a rule reports references without one.
 */
package kd.epm.epbs.business.model.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.refUtils.RefUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class DimDeleteRefHelper {

    /**
     * 维度删除引用校验实现类
     */
    protected static List<IDimDeleteRef> dimDeleteruleList = new ArrayList<>(10);

    /**
     * Set only by getInstance, so an instance built any other way checks id 0 in model 0.
     */
    private long id;
    private long modelId;

    static {
        dimDeleteruleList.add(new DimAuthSetRuleRef());//授权设置引用
        dimDeleteruleList.add(new DimBizModelDeleteRef());//业务模型维度引用

    }

    public static DimDeleteRefHelper getInstance(long id, long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // The class name comes from configuration keyed by the model's source app, so different
        // apps can supply different helper subclasses.
        String clazz = ConfigurationContext.INSTANCE.loadProp(modelCache.getModel().getSrcAppNum(),
                AppConfigPropEnum.DIMREF_CACHE_CLASS);
        DimDeleteRefHelper refHelper = ReflectUtils.newInstance(clazz);
        refHelper.id = id;
        refHelper.modelId = modelId;
        return refHelper;
    }

    /**
     * 判断引用
     */
    public DimRefResult hasRef() {
        for (IDimDeleteRef dimDeleteRef : dimDeleteruleList) {
            DimRefResult refResult = this.hasRef(dimDeleteRef);
            // Short-circuits: later rules are not run once one reports a reference.
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return DimRefResult.success();
    }

    /**
     * 不会返回null
     */
    public DimRefResult hasRef(IDimDeleteRef dimDeleteRef) {
        DimRefResult refResult = dimDeleteRef.check(id, modelId);
        if (refResult.isHasRef()) {
            List<RefBean> hasRefList = refResult.getHasRefList();
            // A message is built only when the rule reported references but left its message null;
            // a message the rule already set is kept as it is.
            if (refResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {
                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = dimDeleteRef.getRefBizType();
                String templateStr = ResManager.loadKDString("维度“%1$s”被“%2$s”引用，", "DimDeleteRefHelper_1", "epm-epbs-business");
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                // For a dimension numbered "Org" and named "Organization", this gives "Org
                // Organization", which fills %1$s, while the rule's business type name fills %2$s.
                String dimensionInfo = modelCache.getDimensionById(id).getNumber() + " " + modelCache.getDimensionById(id).getNameString();
                String refTypeName = refBizType.getName().getLocaleString() + "";
                RefUtils.buildErrorMsg(hasRefList, templateStr, dimensionInfo, refTypeName, stringBuilder);
                refResult.setMsg(stringBuilder.toString());
            }
            return refResult;
        }
        // A result from the rule that reports no reference is swapped for a fresh success result.
        return DimRefResult.success();
    }




}
