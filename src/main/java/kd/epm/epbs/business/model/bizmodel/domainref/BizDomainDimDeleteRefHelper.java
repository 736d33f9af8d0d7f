/*
 * Checks whether a dimension of a business-domain model is still referenced before it is deleted.
 * getInstance builds a helper of the class configured for the model's source app and binds the
 * record, dimension and model ids to it. hasRef() runs each rule in the shared static rule list in
 * order and stops at the first rule that reports a reference. When that rule reports references
 * but no message, hasRef(rule) writes a localized message naming the dimension and the rule's
 * reference business type.
 */
package kd.epm.epbs.business.model.bizmodel.domainref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.business.model.refUtils.RefUtils;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.enums.IAppConfigProp;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ReflectUtils;

public class BizDomainDimDeleteRefHelper  {

    /**
     * Static, so every helper instance runs the same rules whatever its model; list order decides
     * which rule's result is returned when several would report a reference.
     */
    protected static List<IBizDomainDimDeleteRef> dimDeleteruleList = new ArrayList<>(10);

    /**
     * These three ids are assigned only in getInstance and are passed unchanged to every rule's
     * check.
     */
    private long id;

    private long modelId;

    private long dimensionId;


    /**
     * The class name is read from the model source app's configuration and created by reflection,
     * so the ids are assigned after construction rather than through a constructor; the model
     * cache for modelId must be loadable.
     */
    public static BizDomainDimDeleteRefHelper getInstance(long id,long dimensionId,long modelId) {

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        String clazz = ConfigurationContext.INSTANCE
                .loadProp(modelCache.getModel().getSrcAppNum(),
                        AppConfigPropEnum.BIZDOMAINDIMREF_CACHE_CLASS);

        BizDomainDimDeleteRefHelper refHelper = ReflectUtils.newInstance(clazz);
        refHelper.id = id;
        refHelper.modelId = modelId;
        refHelper.dimensionId = dimensionId;
        return refHelper;
    }

    /**
     * An empty rule list, or rules that all report no reference, yields success.
     */
    public BizDomainRefResult hasRef() {

        BizDomainRefResult refResult;
        for (IBizDomainDimDeleteRef dimDeleteRef : dimDeleteruleList) {
            refResult = hasRef(dimDeleteRef);
            if (refResult.isHasRef()) {
                return refResult;
            }
        }
        return BizDomainRefResult.success();
    }

    /**
     * A null result from the rule counts as no reference. A message is built only when the rule
     * left the message null and supplied a non-empty reference list, so a rule's own message is
     * kept as is.
     */
    public  BizDomainRefResult hasRef(IBizDomainDimDeleteRef dimDeleteRef) {

        BizDomainRefResult bizDomainRefResult = dimDeleteRef.check(id,dimensionId, modelId);

        if (bizDomainRefResult == null) {
            return BizDomainRefResult.success();
        }

        if (bizDomainRefResult.isHasRef()) {

            List<RefBean> hasRefList = bizDomainRefResult.getHasRefList();
            if (bizDomainRefResult.getMsg() == null && CollectionUtils.isNotEmpty(hasRefList)) {


                StringBuilder stringBuilder = new StringBuilder();
                RefBizTypeEnum refBizType = dimDeleteRef.getRefBizType();

                EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
                DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);

                String templateStr = ResManager.loadKDString(
                        "维度“%1$s”被“%2$s”引用，",
                        "BizModelDeleteRefHelper_3",
                        "epm-epbs-business");

                // Number and name joined by a space, e.g. "D01 Region", fill the template's first
                // placeholder; the reference type name fills the second.
                String dimensionInfo = dimensionBean.getNumber()+" "+dimensionBean.getNameString();
                // Concatenating "" turns a null locale string into the text "null" instead of
                // null.
                String refTypeName = refBizType.getName().getLocaleString()+"";
                RefUtils.buildErrorMsg(hasRefList, templateStr, dimensionInfo,refTypeName,stringBuilder);

                bizDomainRefResult.setMsg(stringBuilder.toString());
            }

            return bizDomainRefResult;
        }

        return BizDomainRefResult.success();
    }



}
