/*
 * Decides whether the current user may run a button action by finding the permission item
 * registered for a form and button, then calling the platform permission service with the right
 * isolation dimension, app and model id. getPermItemBean and findBean resolve the item bean and
 * keep it on the instance. findBean also clears the cached dimension and control type. check2New
 * then applies the except-buttons parameter, the app and model rules and the service call, and
 * returns a message only when access is denied. Because bean, form, button, dimension and control
 * type are shared instance state, the check steps rely on findBean having run for the current
 * button first.
 */
package kd.epm.epbs.business.permission.funcPerm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.common.bean.PermItemBean;
import kd.epm.epbs.common.configuration.register.PermItemListRegister;
import kd.epm.epbs.common.configuration.register.PropRegisterFactory;
import kd.epm.epbs.common.enums.PermCtrlTypeEnum;
import kd.epm.epbs.common.log.EpbsBizLogUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class FuncPermItemService {

    /**
     * Shared by all instances; its result is keyed by app id, then form id, then button key.
     */
    private static PermItemListRegister register = PropRegisterFactory.createInstance(PermItemListRegister.class);
    /**
     * A value of "*" skips the check for every button; any other value is a comma-separated list
     * of exact button keys to skip.
     */
    public final static String FUNC_EXCEPT_BTNS_KEY = "epbs.exceptButtons";
    private PermItemBean bean;
    private String controlFormId;
    private String permIsoDimType;
    private String btnKey;
    private PermissionControlType controlType;

    /**
     * With an empty form id this returns whatever bean is already held; otherwise it looks up the
     * form's app and replaces the held bean through findBean.
     */
    public PermItemBean initPermItemBean(String controlFormId, String btnKey) {
        if (StringUtils.isNotEmpty(controlFormId)) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(controlFormId);
            return findBean(controlFormId, dataEntityType.getAppId(), btnKey);
        }
        return bean;
    }

    /**
     * Clearing the dimension and control type makes getDimType and getPermissionControlType
     * recompute them for the new bean. The result is null when the form has no registered items or
     * none for this button.
     */
    protected PermItemBean findBean(String formId, String appId, String btnKey) {
        this.controlFormId = formId;
        this.btnKey = btnKey;
        this.permIsoDimType = null;
        this.controlType = null;
        Map<String, Map<String, PermItemBean>> map = register.getResult(appId);
        Map<String, PermItemBean> formPermItems = map.get(formId);
        bean = formPermItems != null ? formPermItems.get(btnKey) : null;
        return bean;
    }

    /**
     * Resolves again only when no form has been resolved yet or the button key changed. A list
     * view tries its bill form first and falls back to the view's own entity id.
     */
    public PermItemBean getPermItemBean(IFormView formView, String btnKey) {
        if (controlFormId == null || !StringUtils.equals(this.btnKey, btnKey)) {
            // Cleared so that the fallback below runs whenever the list bill form yields no item.
            this.bean = null;
            if (formView.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter parameter = (ListShowParameter) formView.getFormShowParameter();
                initPermItemBean(parameter.getBillFormId(), btnKey);
            }
            if (this.bean == null) {
                initPermItemBean(formView.getEntityId(), btnKey);
            }
        }
        return this.bean;
    }

    public boolean check(IFormView formView, String btnKey, long modelId) {
        Optional<String> result = this.check2New(formView, btnKey, modelId);
        return !result.isPresent();
    }

    protected boolean isNotNeedCheck(IFormView formView, String btnKey) {
        String controlBtns = (String) formView.getFormShowParameter().getCustomParam(FUNC_EXCEPT_BTNS_KEY);
        if (StringUtils.isNotEmpty(controlBtns)) {
            if (controlBtns.equals("*")) {
                return true;
            }
            // Matching is exact and untrimmed: "save,submit" skips "submit", but "save, submit"
            // does not.
            return Arrays.stream(controlBtns.split(","))
                    .anyMatch(e -> StringUtils.equals(btnKey, e));
        }
        return false;
    }

    public Optional<String> check2New(IFormView formView, String btnKey, long modelId) {
        //过滤控制按钮集合
        if (isNotNeedCheck(formView, btnKey)) {
            // A permission value of -2 in the log marks a skipped check.
            this.log(modelId, formView.getFormShowParameter().getAppId(), -2);
            return Optional.empty();
        }

        // 通过btnKey获取加点业务对象
        PermItemBean bean = this.getPermItemBean(formView, btnKey);
        // A button with no registered permission item is not controlled and always passes.
        if (bean == null) {
            return Optional.empty();
        }
        return this.check2New(bean, formView.getFormShowParameter().getAppId(), modelId);
    }

    public void checkThrow(IFormView formView, String btnKey, long modelId) {
        Optional<String> optional = this.check2New(formView, btnKey, modelId);
        if (optional.isPresent()) {
            throw new KDBizException(optional.get());
        }
    }

    protected boolean isModelDimType() {
        return this.getDimType().equals(EpbsFuncPermHelper.DIM_EPBS_MODEL);
    }

    /**
     * Taken from the target form's control type, defaulting to the model dimension when it is
     * missing or empty. It is cached until findBean clears it, and checkPermission may overwrite
     * it with "bos_org".
     */
    private String getDimType() {
        if (this.permIsoDimType == null) {
            PermissionControlType pct = this.getPermissionControlType(this.bean.getTarFormId());
            if (pct != null) {
                this.permIsoDimType = pct.getDimension();
            }

            if (StringUtils.isEmpty(this.permIsoDimType)) {
                this.permIsoDimType = EpbsFuncPermHelper.DIM_EPBS_MODEL;
            }
        }

        return this.permIsoDimType;
    }

    protected boolean isDimNull() {
        return PermCtrlTypeEnum.DIM_NULL.name().equals(this.getDimType());
    }

    /**
     * The first result is cached whatever formId is passed later; only findBean resets it.
     */
    protected PermissionControlType getPermissionControlType(String formId) {
        if (this.controlType == null) {
            this.controlType = EntityMetadataCache.getPermissionControlType(formId);
        }
        return this.controlType;
    }

    /**
     * Starts from the app that owns the target form. If the calling app differs but appears in the
     * target control type's publish apps, the calling app is checked instead. Under the model
     * dimension a zero model id fails at once with a message and a -1 log entry, and DIM_NULL
     * forces model id 0. With an empty app number these rules are skipped and the model id is
     * passed unchanged.
     */
    protected Optional<String> check2New(PermItemBean bean, String curAppNum, long modelId) {
        String currAppId = BizAppServiceHelp.getAppIdByFormNum(bean.getTarFormId());
        if (StringUtils.isNotEmpty(curAppNum)) {
            String curAppId = AppMetadataCache.getAppInfo(curAppNum).getId();
            if (!curAppId.equals(currAppId)) {
                PermissionControlType pct = this.getPermissionControlType(bean.getTarFormId());
                if (pct != null) {
                    List<String> publishApps = pct.getPublishApps();
                    if (publishApps != null && publishApps.contains(curAppId)) {
                        currAppId = curAppId;
                    }
                }
            }

            if (isModelDimType()) {
                if (modelId == 0L && bean != null) {
                    this.log(modelId, null, -1);
                    return Optional.of(ResManager.loadKDString("未选择体系或体系已被删除，请选择体系。", "IPermItemCheckListener_1", "epm-epbs-formplugin", new Object[0]));
                }
            } else if (isDimNull()) {
                modelId = 0L;
            }
        }

        // Only a result of 0 counts as denied; any other value lets the action run.
        int permission = this.checkPermission(modelId, currAppId, bean);
        if (permission == 0) {
            String noPermMsg = this.getNoPermMsg();
            return Optional.of(noPermMsg);
        }
        return Optional.empty();
    }

    /**
     * i holds the service result, or -1 or -2 for early exits; the message is built inside a
     * supplier, so it is assembled only when the logger asks for it.
     */
    protected void log(Long modelId, String appId, int i) {
        EpbsBizLogUtils.log(() -> {
            String tarFormId = this.bean == null ? "" : this.bean.getTarFormId();
            String tarPermItemId = this.bean == null ? "" : this.bean.getPermItemId();
            return "funperm.check:entityId=" + this.controlFormId + ";buttonKey=" + this.btnKey + ";modelId=" + modelId + ";tarFormId=" + tarFormId + ";tarPermItemId=" + tarPermItemId + ";appId=" + appId + ";permval=" + i;
        });
    }

    private String getNoPermMsg() {
        return getNoPermMsg(this.bean.getPermItemId(), this.bean.getTarFormId());
    }

    /**
     * Fills %1$s with the target form's display name and %2$s with the item name, which falls back
     * to the item id when the lookup is unavailable.
     */
    public static String getNoPermMsg(String permItemId, String tarFormId) {
        String permItemName = PermItemHelper.getPermItemNameById(permItemId);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(tarFormId);
        // 无“%1$s”的“%2$s”权限，请联系管理员。
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "IPermItemCheckListener_2", "epm-epbs-formplugin", new Object[0]), dataEntityType.getDisplayName(), permItemName);
    }

    /**
     * Passes the dimension field as it stands; outside the Galaxy branch that is the value set by
     * getDimType, or null if getDimType has not run since the last findBean.
     */
    protected int checkPermission(long modelId, String appId, PermItemBean bean) {
        if (PermItemHelper.isGalaxySystem()) {
            // 银河环境时使用组织检测权限
            this.permIsoDimType = "bos_org";
            modelId = 0L;
        }
        int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), this.permIsoDimType, modelId, appId, bean.getTarFormId(), bean.getPermItemId());
        this.log(modelId, appId, permission);
        return permission;
    }

    /**
     * Treats an empty form, button or app as allowed, as it does a button with no item. appId is
     * used both as the register key and as the calling app number.
     */
    public boolean check(@NotNull String formId, @NotNull String btnKey, @NotNull long modelId, @NotNull String appId) {
        if (!StringUtils.isEmpty(btnKey) && !StringUtils.isEmpty(formId) && !StringUtils.isEmpty(appId)) {
            PermItemBean bean = this.findBean(formId, appId, btnKey);
            if (bean == null) {
                return true;
            } else {
                Optional<String> result = this.check2New(bean, appId, modelId);
                return !result.isPresent();
            }
        } else {
            return true;
        }
    }
}
