/*
 * Builds the context objects that drive model F7 pickers. Source and target app numbers are read
 * from a show parameter's custom params. Missing pieces (permission scope, source app, apps to
 * query) are then filled in from entity metadata and fixed app-family mappings. Values taken from
 * custom params always win, and defaults apply only where a getter still returns null. A built
 * context can be serialized into a list show parameter and later read back by getCtx, which
 * otherwise rebuilds it from the parent or current view; model-id checks and localized messages
 * complete the helper.
 */
package kd.epm.epbs.business.bd.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.erp.bean.ErpTempModelF7ParamContext;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;

public class ModelListHelper {

    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ModelListHelper.class);
    public static final String MODEL_APP_INFO = "model_app_info";
    public static final String SRC_APPNUM = "srcappnum";
    public static final String F7PARAMS = "f7params";
    public static final String SRC_APPNUM_KEY = "model.srcappnum";
    public static final String TAR_APPNUM_APPNUMS_KEY = "model.tarappnums";

    /**
     * "model.srcappnum" holds one app number and "model.tarappnums" a comma-separated list.
     * Unknown numbers are dropped, so "EB,xyz" yields [EB] when xyz matches no enum. If every
     * number is unknown, the list is empty but non-null, which still suppresses the default query
     * apps.
     */
    protected static void setterDefaultParam(FormShowParameter formShowParameter, ModelF7ParamContext ctx){
        String srcAppNum = formShowParameter.getCustomParam(SRC_APPNUM_KEY);
        String tarAppNumStrs = formShowParameter.getCustomParam(TAR_APPNUM_APPNUMS_KEY);
        List<AppTypeEnum> tarAppTypes = StringUtils.isEmpty(tarAppNumStrs)?null:Stream.of(tarAppNumStrs.split(",")).map(AppTypeEnum::getByAppnumCanNull).filter(e->e!=null).collect(Collectors.toList());
        if(StringUtils.isNotEmpty(srcAppNum)){
            ctx.setSrcAppType(AppTypeEnum.getByAppnumCanNull(srcAppNum));
        }
        if(tarAppTypes!=null){
            ctx.setQueryAppTypes(tarAppTypes);
        }
    }

    public static ModelF7ParamContext createModelF7Ctx(IFormView formView){
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        setterDefaultParam(formView.getFormShowParameter(), ctx);

        // The app id of the show parameter is passed as the source app number.
        return createModelF7Ctx(formView.getEntityId(), formView.getFormShowParameter().getAppId(), ctx);
    }

    public static ModelF7ParamContext createModelF7Ctx2List(IFormView formView) {
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        setterDefaultParam(formView.getFormShowParameter(), ctx);

        String formId = formView.getEntityId();
        //参照体系基础列表，再次映射一层
        if(formView instanceof ListView){
            // For a list view, the bill form id of the listed entity replaces the list's own
            // entity id, so permissions and metadata come from that entity.
            formId = ((ListView)formView).getBillFormId();
        }
        return createModelF7Ctx(formId, formView.getFormShowParameter().getAppId(), ctx);
    }

    public static ModelF7ParamContext createModelF7Ctx(String entityId, String srcAppNum, ModelF7ParamContext ctx) {
        // 权限控制
        PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(entityId);
        // Only function-level control changes the scope: the DIM_EPBS_MODEL dimension records the
        // entity number, and any other dimension limits the list to managers.
        if (permissionControlType.isControlFunction()) {
            //控制类型为体系
            if("DIM_EPBS_MODEL".equals(permissionControlType.getDimension())){
                ctx.setEntityNumber(entityId);
            }else{
                // 只显示管理员
                ctx.setOnlyManager();
            }
        }

        // The source app number is derived only when no source type came from custom params.
        if(ctx.getSrcAppType()==null){
            // 源应用
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
            // A caller app that differs from the entity's app is kept only if the publish list is
            // null or contains its id. Example: the entity belongs to app A and is called from B,
            // and publishApps holds only A's id, so srcAppNum falls back to A.
            if(StringUtils.isNotEmpty(srcAppNum) && !StringUtils.equals(dataEntityType.getAppId(), srcAppNum)){
                String currAppId = AppMetadataCache.getAppInfo(srcAppNum).getId();
                List<String> publishApps = permissionControlType.getPublishApps();
                if (publishApps != null && !publishApps.contains(currAppId)) {
                    srcAppNum = dataEntityType.getAppId();
                }
            }else{
                srcAppNum = dataEntityType.getAppId();
            }
            ctx.setSrcAppNum(srcAppNum);
        }

        // 展示哪些应用
        if(ctx.getQueryAppTypes()==null){
            ctx.setQueryAppTypes(Stream.of(getModelEffectiveApps(ctx.getSrcAppType())).collect(Collectors.toList()));
        }

        return ctx;
    }

    /**
     * 优先取序列化传入的参数，否则按父页面（或当前页面）创建
     * @param view
     * @return
     */
    public static ModelF7ParamContext getCtx(IFormView view){
        String serializedCtx = view.getFormShowParameter().getCustomParam(F7PARAMS);
        if(StringUtils.isNotEmpty(serializedCtx)){
            // Decodes the same byte serialization that handleModelShowParam stores under F7PARAMS.
            return  (ModelF7ParamContext) ObjectSerialUtil.deSerializedBytes(serializedCtx);
        }else{
            String parentPageId = view.getFormShowParameter().getParentPageId();
            // The parent view is fetched without plugins and used in place of the current view
            // whenever a parent page id exists.
            return createModelF7Ctx(StringUtils.isNotEmpty(parentPageId)?view.getViewNoPlugin(parentPageId):view);
        }
    }

    public static ModelF7ParamContext createTempModelF7Ctx(FormShowParameter showParameter){
        TempModelF7ParamContext ctx = new TempModelF7ParamContext();
        setterDefaultParam(showParameter, ctx);

        String appId = showParameter.getAppId();
        if(ctx.getSrcAppType()==null){
            // 源应用
            AppTypeEnum appType = AppTypeEnum.getByAppnumCanNull(appId);
            // A recognized app id is used as is; an unrecognized one is replaced by the app of the
            // form's entity. When a source type is already set, the app id is passed through
            // unchanged.
            if(appType==null){
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(showParameter.getFormId());
                appId = dataEntityType.getAppId();
            }
        }

        return createTempModelF7Ctx(appId, ctx);
    }

    public static ModelF7ParamContext createTempModelF7Ctx(String appId, TempModelF7ParamContext ctx) {
        if (ctx.getSrcAppType() == null) {
            // 源应用
            AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(appId);
            ctx.setSrcAppType(appType);
        }

        if (ctx.getQueryAppTypes() == null) {

            List<AppTypeEnum> appTypes;
            // Query apps follow fixed families keyed by the source type; any type not listed maps
            // to itself alone.
            switch (ctx.getSrcAppType()) {
                case EPBS:
                case EPIC:
                    // EPBS and EPIC query every app known to ModelUtil except RPT.
                    appTypes = ModelUtil.getAppModelByEnum(null).stream().map(e -> e.getAppType()).collect(Collectors.toList());
                    appTypes.remove(AppTypeEnum.RPT);
                    break;
                case BGBD:
                case BGRP:
                case BGC:
                    // Unlike getModelEffectiveApps, BGRP here also gets EB, matching BGBD and BGC.
                    appTypes = Lists.newArrayList(AppTypeEnum.BGMD, AppTypeEnum.EB, AppTypeEnum.BG);
                    break;
                case BGM:
                    appTypes = Lists.newArrayList(AppTypeEnum.BGMD);
                    break;
                case EB:
                    appTypes = Lists.newArrayList(AppTypeEnum.EB, AppTypeEnum.BG);
                    break;
                default:
                    appTypes = Lists.newArrayList(ctx.getSrcAppType());
                    break;
            }

            ctx.setQueryAppTypes(appTypes);
        }
        return ctx;
    }

    public static ErpTempModelF7ParamContext createTempModelF7Ctx2Erp(FormShowParameter showParameter){

        ErpTempModelF7ParamContext ctx = new ErpTempModelF7ParamContext();
        setterDefaultParam(showParameter, ctx);
        // The ERP variant always limits the list to managers, whatever the permission settings.
        ctx.setOnlyManager(true);
        if(ctx.getSrcAppType()==null){
            // 源应用
            AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(showParameter.getAppId());
            ctx.setSrcAppType(appType);
        }

        if(ctx.getQueryAppTypes()==null){

            List<AppTypeEnum> appTypes;
            switch (ctx.getSrcAppType()){
                case EPBS:
                    // Each registered app number is mapped as follows: any CM-family number
                    // becomes CM, any EB-family number becomes BGMD, and the rest are looked up
                    // directly. Two CM-family apps therefore yield CM twice.
                    appTypes = ErpMcStrategyHelper.getRegisterApp().stream().map(e->{
                        if(AppTypeEnum.isCMApp(e))return AppTypeEnum.CM
                                ;
                        if(AppTypeEnum.isEbApp(e))return AppTypeEnum.BGMD;
                        return AppTypeEnum.getEnumByAppnum(e);
                    }).collect(Collectors.toList());
                    break;
                case BGBD:
                case BGM:
                    appTypes = Lists.newArrayList(AppTypeEnum.BGMD);
                    break;
                default:
                    appTypes = Lists.newArrayList(ctx.getSrcAppType());
                    break;
            }

            ctx.setQueryAppTypes(appTypes);
        }
        return ctx;
    }

    public static AppTypeEnum[] getModelEffectiveApps(AppTypeEnum appTypeEnum){

        if(AppTypeEnum.EPBS==appTypeEnum){
            // EPBS keeps the apps returned for its own number, minus those in the EB, CM and FAR
            // families.
            return AppTypeEnum.getApps(appTypeEnum.getAppNum()).stream().filter(e-> !AppTypeEnum.isEbApp(e.getAppNum()) && !AppTypeEnum.isCMApp(e.getAppNum()))
                    .filter(e-> !AppTypeEnum.isFarApp(e.getAppNum())).toArray(AppTypeEnum[]::new);
        }else if(AppTypeEnum.BGBD ==appTypeEnum || AppTypeEnum.BGC ==appTypeEnum){
            return new AppTypeEnum[]{AppTypeEnum.BGMD, AppTypeEnum.EB, AppTypeEnum.BG};
        }else if(AppTypeEnum.BGM ==appTypeEnum){
            return new AppTypeEnum[]{AppTypeEnum.BGMD};
        }else if(AppTypeEnum.BGRP ==appTypeEnum){
            return new AppTypeEnum[]{AppTypeEnum.BGMD, AppTypeEnum.BG};
        }else{
            // Any other type, including null, maps to an array holding just itself.
            return new AppTypeEnum[]{appTypeEnum};
        }
    }


    public static QFilter getModelEffectiveAppsQf(AppTypeEnum appTypeEnum){
        QFBuilder qfBuilder = new QFBuilder();
        for (AppTypeEnum app : getModelEffectiveApps(appTypeEnum)) {
            // The conditions are ORed. Wrapping the number in commas matches a whole entry of a
            // comma-delimited appnums value, so one number does not match inside a longer one.
            qfBuilder.or("appnums", "like", "," + app.getAppNum() + ",");
        }
        return qfBuilder.toFilter();
    }

    public static void handleModelShowParam(ListShowParameter showParameter, F7ParamContext ctx){
        // The context is serialized under F7PARAMS so the opened list can restore it through
        // getCtx, and its filter is applied to the list.
        showParameter.setBillFormId(ctx.getModelEntityNumber());
        showParameter.setCustomParam(F7PARAMS, ObjectSerialUtil.toByteSerialized(ctx));
        showParameter.getListFilterParameter().setFilter(ctx.genQFilter());
    }


    /**
     * A model id is valid only when it is at least 1 and the cache returns a model with a positive
     * id.
     */
    public static boolean check(final Long modelId) {
        if (modelId == null || modelId < 1L) {
            return false;
        }

        final BaseModelBean model = ModelCacheHelper.getModel(modelId);
        if (model == null || model.getId() <= 0) {
            return false;
        }

        return true;
    }

    public static String getDelMessage(){
        return ResManager.loadKDString("体系数据不在，可能已删除。", "ModelListHelper_1", "epm-epbs-business", new Object[0]);
    }

    public static String getSelectMessage(){
        return ResManager.loadKDString( "未选择体系或体系已被删除，请选择体系。", "ModelListHelper_2", "epm-epbs-business", new Object[0]);
    }


    /**
     * Only the id range is checked here, not whether the model still exists as check does.
     */
    public static void checkThrow(final Long modelId) {
        if ( modelId == null || modelId < 1L) {
            throw new KDBizException(getSelectMessage());
        }
    }
}
