/*
 * Looks up, saves and caches a user's remembered selection: a UserMemoryBean keyed by app number,
 * form id and optionally a field. The get overloads reduce a form view or F7 context to those keys
 * and ask UserMemoryService for the stored record. If nothing is found, they fall back to a
 * default model id from a supplier. saveAndCache persists a bean and puts its serialised bytes in
 * the page cache, which getUserMemoryCache reads before calling its own supplier.
 */
package kd.epm.epbs.business.userSelect;

import java.util.Collection;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.user.EmptyDefaultUserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.user.UserMemoryService;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * <h1> 用户使用记录缓存服务类<h1/>
 */
public class UserQuerySelectHelper<T extends UserMemoryBean> {

    /**
     * 页面缓存key
     */
    public static final String Page_CACHE = "epbs.usermemoryCache";

    /**
     * 空数据标识
     */
    public static final UserMemoryBean EMPTY = new EmptyDefaultUserMemoryBean();

    /**
     * 根据过滤条件返回最近修改的一条模型ID，无数据时返回0
     *
     * @param ctx
     * @return
     */
    @Deprecated
    public static long getRandomModelId(F7ParamContext ctx) {
        DynamicObjectCollection dys = QueryServiceHelper.query(ctx.getModelEntityNumber(),
                "id",
                ctx.genQFilter().toArray(),
                "modifytime desc");
        if (dys.isEmpty()) {
            return 0L;
        }
        return dys.get(0).getLong("id");
    }

    /**
     * 根据模型ID返回一条业务域ID，无数据时返回0
     *
     * @param modelId
     * @return
     */
    public static long getRandomDomainId(long modelId) {
        // The query has no sort order, so which domain is returned when a model has several is not
        // fixed here.
        DynamicObjectCollection dys = QueryServiceHelper.query("emr_businessdomain",
                "id",
                new QFilter("model", "=", modelId).toArray()
        );
        if (dys.isEmpty()) {
            return 0L;
        }
        return dys.get(0).getLong("id");
    }



    /**
     * Returns null when the view has no control under modelKey. Otherwise the same key is passed
     * on as the field identifier of the record.
     */
    public static UserMemoryBean get(IFormView view, String modelKey, Supplier<F7ParamContext> supplierCtx) {
        // 存在模型控件时才获取用户选择记录
        if (view.getControl(modelKey) != null) {
            String formId = view.getEntityId();
            // 单据下的列表，获取录入表单id
            if (view instanceof ListView) {
                // For a list view, the record is keyed by the list's bill form id rather than the
                // list's own entity id.
                formId = ((ListShowParameter) view.getFormShowParameter()).getBillFormId();
            }
            return get(supplierCtx.get(), modelKey, formId);
        }
        return null;
    }

    /**
     * <h1>根据F7参数上下文查询用户选择记录</h1>
     *
     * @param ctx
     * @param keyField
     * @param keyFormId
     * @return
     */
    public static UserMemoryBean get(F7ParamContext ctx, String keyField, String keyFormId) {
        if (ctx instanceof ModelF7ParamContext) { // 模型F7不需要存储和查询分录字段，使用模型表单id和模型id唯一确定一条数据
            keyField = null;
        }
        // The supplier passed on makes a missed lookup fall back to getRandomModelId, which yields
        // 0 when no model matches.
        return get(ctx.getSrcAppType(), keyField, keyFormId, ctx.getEffectiveModelIds(), () -> getRandomModelId(ctx));
    }

    /**
     * <h1>查询用户选择记录</h1>
     *
     * @param appType        应用类型
     * @param keyField       录入表单字段标识
     * @param keyFormId      录入表单id
     * @param modelIds       模型ID列表
     * @param modelSupplier  用户未选择的情况下，给出一个默认模型id
     * @return
     */
    public static UserMemoryBean get(AppTypeEnum appType, String keyField, String keyFormId, Collection<Long> modelIds, Supplier<Long> modelSupplier) {
        UserMemoryService userMemoryService = UserMemoryService.create();
        UserMemoryProp userMemoryProp;
        // With a field key, the property also carries a tree built from it; field "model" gives
        // Tree("model", "$model$"). Without one, the record is keyed only by app number and form
        // id.
        if (StringUtils.isNotEmpty(keyField)) {
            userMemoryProp = new UserMemoryProp(appType.getAppNum(), keyFormId, new UserMemoryProp.Tree(keyField, "$" + keyField + "$"));
        } else {
            userMemoryProp = new UserMemoryProp(appType.getAppNum(), keyFormId);
        }
        UserMemoryBean userMemoryBean = new UserMemoryBean(userMemoryProp);
        // The supplier runs only when query reports no stored record. A null id leaves the model
        // id untouched, while 0 from getRandomModelId is set as is.
        if (!userMemoryService.query(userMemoryBean, modelIds) && modelSupplier != null) { // 获取随机默认模型ID
            Long id = modelSupplier.get();
            if (id != null) {
                userMemoryBean.setModelId(id);
            }
        }
        return userMemoryBean;
    }


    /**
     * <h1>保存或更新用户选择记录</h1>
     *
     * @param bean
     */
    public static void saveOrUpdate(UserMemoryBean bean) {
        UserMemoryService userMemoryService = UserMemoryService.create();
        userMemoryService.save(bean);
    }


    /**
     * <h1>保存用户选择记录并写入页面缓存</h1>
     *
     * @param bean 用户操作记录
     */
    public static void saveAndCache(UserMemoryBean bean, IPageCache pageCache) {
        if (null != bean) {
            // A null bean and the empty placeholder type are neither saved nor cached.
            if (bean instanceof EmptyDefaultUserMemoryBean) { // 空数据不保存
                return;
            }
            saveOrUpdate(bean);
            // The page cache is written only after the save returns, so a save that throws leaves
            // the earlier cached value in place.
            pageCache.put(Page_CACHE, ObjectSerialUtil.toByteSerialized(bean));
        }

    }

    /**
     * <h1>获取用户记录Cache</h1>
     * <p>
     *   如果cache不存在就重新查询
     * </p>
     *
     * @param pageCache
     * @param supplier  从表中查询用户使用记录
     * @param <T>
     * @return
     */
    public static <T> UserMemoryBean getUserMemoryCache(IPageCache pageCache, Supplier<? extends UserMemoryBean> supplier) {
        // The lookup goes through ThreadCache under the fixed key "UserMemoryBean". Inside, a
        // non-empty page cache entry is deserialised, and the supplier is called only when that
        // entry is empty.
        return ThreadCache.get("UserMemoryBean", () -> {
            String s = pageCache.get(Page_CACHE);
            if (StringUtils.isNotEmpty(s)) {
                return (UserMemoryBean) ObjectSerialUtil.deSerializedBytes(s);
            }
            return supplier.get();
        });
    }




    public static boolean isEmptyUserMemoryBean(UserMemoryBean bean) {
        // Both null and the empty placeholder type count as having no record.
        return bean == null || bean instanceof EmptyDefaultUserMemoryBean;
    }




}
