/*
 * Works out which model ids the current user may pick in an F7 selection list.
 * getEffectiveModelIds starts from getLimitedModelIds, which unions per-app-model ids from the
 * permission entity with, for EPBS or EPIC source apps, ModelPermHelper's limited list. With
 * isOnlyManager that union is the result. Otherwise it adds models where the user holds
 * QUERY_PERM_ITEM, found through a remote business service per app type for EB/CM apps and olap
 * log entities, or through ModelPermHelper for other apps. Query and service failures are logged
 * and rethrown as KDException.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.mservice.AppBizServiceEnum;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ModelUtil;

/**
 * Narrows which models an F7 selection may show, from the current user's limited models plus,
 * unless only managers are wanted, models where the user holds the query permission item.
 */
public class TempModelF7ParamContext extends ModelF7ParamContext {

    protected final static Log log = LogFactory.getLog(ModelF7ParamContext.class);

    /**
     * Returns the distinct non-zero model ids of permission entries whose users include one of the
     * user's groups, limited to the app model's report type. It returns an empty set when the app
     * model has no permission entity. The result is cached per thread under
     * "limit_model_<userId>_<appNum>", so repeated calls in one request skip the query.
     */
    protected Collection<Long> getLimitedModelIds(AppModelEnum appModel) {
        try {
            long userId = RequestContext.get().getCurrUserId();
            String entityId = appModel.getModelPermEntity();
            if (StringUtils.isNotEmpty(entityId)) {
                return ThreadCache.get("limit_model_" + userId+"_"+appModel.getAppType().getAppNum(), () -> {
                    Set<Long> modelIds = new HashSet<>();
                    Set<Long> groupIds = UserDistributeServiceHelper.queryGroupIdsWithUser2UserId(userId);
                    QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
                    filter.and("model.reporttype", "=", appModel.getReportType());
                    DynamicObjectCollection dys = QueryServiceHelper.query(entityId, "model.id",
                            new QFilter[]{filter});
                    if (!CollectionUtils.isEmpty(dys)) {
                        // Entries with a model id of 0 are dropped, so they never reach the F7
                        // filter.
                        modelIds = dys.stream().filter(dy -> dy.getLong("model.id") != 0)
                                .map(dy -> dy.getLong("model.id")).collect(Collectors.toSet());
                    }
                    return modelIds;
                });
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDException(String.format(ResManager.loadKDString("接口异常:%s","TempModelF7ParamContext_1",
                    "epm-epbs-business", new Object[]{}), e.getMessage()));
        }
        return Collections.emptySet();
    }


    @Override
    public Collection<Long> getLimitedModelIds() {
        // A set, so an id granted through several app models or through ModelPermHelper is
        // returned once.
        Collection<Long> modelIds = new HashSet<>(16);
        for(AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())){
            modelIds.addAll(getLimitedModelIds(appModel));
        }
        if(getSrcAppType() == AppTypeEnum.EPBS || getSrcAppType() == AppTypeEnum.EPIC) {
            // A null query app type list is passed on as a null array, not as an empty one.
            modelIds.addAll(ModelPermHelper.getLimitedModelListByUser(getQueryAppTypes() == null ? null : getQueryAppTypes().toArray(new AppTypeEnum[0])));
        }
        return modelIds;
    }

    /**
     * With isOnlyManager the limited ids are returned alone; otherwise ids holding the query permission
     * item are added.
     */
    @Override
    public Collection<Long> getEffectiveModelIds(){
        // getLimitedModelIds returns a new set, so adding to it below does not touch shared data.
        Collection<Long> limitModelIds = getLimitedModelIds();
        if(this.isOnlyManager()){
            return limitModelIds;
        }
        // Without a source app type, the app id comes from the entity's metadata.
        String appId =  getSrcAppType()==null ? MetadataServiceHelper.getDataEntityType(getEntityNumber()).getAppId() : getSrcAppType().getAppNum();
        // Handles olap log entities, and every entity of EB or CM apps, per queried app model
        // through the business service.
        if (StringUtils.isNotEmpty(getEntityNumber()) &&
                (getEntityNumber().endsWith("_olap_log_inh")||AppTypeEnum.isEbApp(appId) || AppTypeEnum.isCMApp(appId))) {
            // audit and trace logs are checked against the app's audit log entity
            if(getEntityNumber().endsWith("_olap_log_inh") || getEntityNumber().contains("audit_olaplog_v2")
                    || ((AppTypeEnum.isCMApp(appId)|| AppTypeEnum.isEbApp(appId)) && getEntityNumber().contains("trace_olaplog_v2"))){
                String entityId;
                // Each app model is checked against its app's audit log entity. For example, an EB
                // app model uses eb_olapdataauditlog, while a CM app model uses bcm_audit_log.
                for(AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())){
                    if(AppTypeEnum.isEbApp(appModel.getAppType().getAppNum())){
                        entityId = "eb_olapdataauditlog";
                    }else{
                        entityId =  "bcm_audit_log";
                    }
                    limitModelIds.addAll(getModelPermByUser(appModel.getAppType(), entityId, QUERY_PERM_ITEM));
                }
            } else {
                // Other EB/CM entities are checked against the entity itself, once per queried app
                // model.
                for(AppModelEnum appModel : ModelUtil.getAppModelByEnum(getQueryAppTypes())){
                    limitModelIds.addAll(getModelPermByUser(appModel.getAppType(), getEntityNumber(), QUERY_PERM_ITEM));
                }
            }
            return limitModelIds;
        } else {
            // All other apps make a single check for the source app type, and the result is merged
            // with the limited ids into a new set.
            Collection<Long> perm = ModelPermHelper.getModelPermByUser(getSrcAppType(), getEntityNumber(), QUERY_PERM_ITEM);
            Set<Long> modelPermIds = new HashSet<>(16);
            modelPermIds.addAll(perm);
            modelPermIds.addAll(limitModelIds);
            return modelPermIds;
        }
    }

    /**
     * Calls the app's QueryModelPerm business service with the current user id, the entity and the
     * permission item. A null reply or null data gives an empty set, and any exception is logged
     * and wrapped in KDException.
     */
    public static Set<Long> getModelPermByUser(AppTypeEnum appType, String entityNum, String permItemId) {
        try {
            Map<String, Object> param = Maps.newHashMapWithExpectedSize(4);
            param.put("userId", RequestContext.get().getCurrUserId());
            param.put("entityNum", entityNum);
            param.put("permItemId", permItemId);
            EpbsContext<Set<Long>> result = AppBizServiceHelper.invokeBizService(appType,
                    new EpbsContext<Object>(AppBizServiceEnum.QueryModelPerm.name(), param));
            return result==null||result.getData()== null ? Collections.emptySet() : result.getData();
        }catch (Exception e){
            log.error(e);
            throw new KDException(String.format(ResManager.loadKDString("接口异常:%s","TempModelF7ParamContext_1",
                    "epm-epbs-business", new Object[]{}), e.getMessage()));
        }
    }
}
