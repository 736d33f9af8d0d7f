/*
 * Opens member selection (F7) forms of other apps for SDK callers. Each open call picks an EB, CM
 * or EMR path from the app number and builds a request map. It reroutes the close callback through
 * MemberResultFormPlugin, asks that app's MemberF7Service for the form id, caption and extra
 * parameters, and shows the form modally. The calling view's page cache is the shared state: it
 * holds the original callback class, the return class and the multi-select flag for use when the
 * form closes.
 */
package kd.epm.epbs.business.model.memberf7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppRangeConvertEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.BaseDimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.emr.model.f7.EmrSdkMemberF7Parameter;
import kd.sdk.epm.epbs.f7.member.IDimensionBean;
import kd.sdk.epm.epbs.f7.member.IMemberRange;
import kd.sdk.epm.epbs.f7.member.IRangeEnum;
import kd.sdk.epm.epbs.f7.member.ISDKF7Service;
import kd.sdk.epm.epbs.f7.member.ISelectRange;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

import org.jetbrains.annotations.NotNull;

/**
 * ISDKF7Service的实现类，对外提供打开成员F7的接口
 */
public class EpbsSdkF7ServiceImpl implements ISDKF7Service {
    /**
     * Page cache keys filled by dealCallCloseBack: one holds the caller's return class name, the
     * other the original callback class joined with the app number.
     */
    public static final String BASE_CALLBACKENTITY_KEY = "epbs&memeberReturnCallback";
    public static final String BASE_CALLBACK_CLASSNAME_KEY = "memeberCallback&classname";

    /**
     * Apps matching none of the three checks fall through, so no form opens. For EMR the parameter
     * must be an EmrSdkMemberF7Parameter, or the cast throws.
     */
    @Override
    public void openSingleF7(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack closeCallBack) {
        if (AppTypeEnum.isEbApp(parameter.getAppNum())) {
            openEbF7(view, parameter, closeCallBack, false);
        } else if (AppTypeEnum.isCMApp(parameter.getAppNum())) {
            openCmF7(view, parameter, closeCallBack, false);
        } else if (AppTypeEnum.EMR.getAppNum().equals(parameter.getAppNum())) {
            openEmrF7(view, (EmrSdkMemberF7Parameter) parameter, closeCallBack, false);
        }
    }


    /**
     * Same dispatch as openSingleF7, but each branch passes isMultiF7 true.
     */
    @Override
    public void openMuiltF7(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack closeCallBack) {
        if (AppTypeEnum.isEbApp(parameter.getAppNum())) {
            openEbMultiF7(view, parameter, closeCallBack);
        } else if (AppTypeEnum.isCMApp(parameter.getAppNum())) {
            openCmMultiF7(view, parameter, closeCallBack);
        } else if (AppTypeEnum.EMR.getAppNum().equals(parameter.getAppNum())) {
            openEmrMultiF7(view, (EmrSdkMemberF7Parameter) parameter, closeCallBack);
        }
    }

    @Override
    public IRangeEnum getRangeEnum(int index) {
        return AppRangeConvertEnum.getByIndex(index);
    }

    @Override
    public Collection<IDimensionBean> getDims(Long modelId) {
        return ModelCacheHelper.get(modelId).getDimensionCollection();
    }


    private void openEmrMultiF7(IFormView view, EmrSdkMemberF7Parameter parameter, CloseCallBack closeCallBack) {
        openEmrF7(view, parameter, closeCallBack, true);
    }

    private void openCmMultiF7(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack closeCallBack) {
        openCmF7(view, parameter, closeCallBack, true);
    }

    private void openEbMultiF7(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack closeCallBack) {
        openEbF7(view, parameter, closeCallBack, true);
    }

    /**
     * Reroutes the close callback through MemberResultFormPlugin. The original class name and the
     * return class are kept in the page cache, and the parameter's return class is cleared. The
     * callback object is changed in place, so the instance later set on the form already points to
     * the plugin. The flag "isMultiSelect" is set for a multi-select parameter and removed otherwise.
     */
    public void dealCallCloseBack(SdkMemberF7Parameter parameter, IFormView view, CloseCallBack closeCallBack) {
        if (closeCallBack != null) {
            String className = closeCallBack.getClassName();
            // Stored as class name, '&', app number; a callback class p.Cb for app number A is
            // stored as "p.Cb&A".
            view.getPageCache().put(BASE_CALLBACK_CLASSNAME_KEY, className + "&" + parameter.getAppNum());
            if (StringUtils.isNotEmpty(parameter.getReturnClassName())) {
                view.getPageCache().put(BASE_CALLBACKENTITY_KEY, parameter.getReturnClassName());
            } else {
                view.getPageCache().remove(BASE_CALLBACKENTITY_KEY);
            }
            if (parameter.isMultiSelect()) {
                view.getPageCache().put("isMultiSelect", "true");
            } else {
                view.getPageCache().remove("isMultiSelect");
            }
            closeCallBack.setClassName(MemberResultFormPlugin.class.getName());
            // From here on the return class is available only from the page cache.
            parameter.setReturnClassName(null);
        }
        // Runs even when closeCallBack is null. The plugin is added to the calling view's show
        // parameter at most once, and that parameter is re-cached after the addition.
        String className = MemberResultFormPlugin.class.getName();
        if (view.getFormShowParameter().getFormConfig().getPlugins().stream().noneMatch(e -> e.getClassName()
                .equals(className))) {
            view.getFormShowParameter().addCustPlugin(className);
            view.cacheFormShowParameter();
        }
    }

    protected void openEmrF7(IFormView view, EmrSdkMemberF7Parameter parameter, CloseCallBack closeCallBack,
            boolean isMultiF7) {
        // Request for the EMR MemberF7Service; its reply supplies formId, customParams and
        // caption.
        Map<String, Object> params = new HashMap<>(16);
        ModelCache modelCache = ModelCacheHelper.get(parameter.getModelId());
        EpbsModelCacheHelper.get(parameter.getModelId());
        params.put("modelId", modelCache.getModel().getId());
        params.put("fieldId", parameter.getFieldId());
        params.put("dimensionId", parameter.getDimensionId());
        params.put("bizModelId", parameter.getBizModelId());
        params.put("customCommonFilters", parameter.getCustomCommFilters());
        params.put("viewId", parameter.getViewId());
        //构造当前选择的数据
        List<Map<String, Object>> selectedList = new ArrayList<>(16);
        List<ISelectRange> selectRanges = parameter.getSelectRange();
        if (selectRanges != null) {
            selectRanges.forEach(e -> {
                Map<String, Object> memberMap = new HashMap<>(2);
                memberMap.put("id", e.getMemberId());
                memberMap.put("scope", e.getScope());
                selectedList.add(memberMap);
            });
        }
        if (!selectedList.isEmpty()) {
            params.put("selected", SerializationUtils.toJsonString(selectedList));
        }
        // Must come before setCloseCallBack below, because it rewrites the callback's class name
        // in place.
        dealCallCloseBack(parameter, view, closeCallBack);
        // Single select uses a ListShowParameter, so dealListShowParameter can preselect rows and
        // set lookup mode. Multi select uses a plain FormShowParameter, which only gets the inline
        // size.
        FormShowParameter formShowParameter = isMultiF7 ? new FormShowParameter() : new ListShowParameter();
        params.put("loadAllViews", "true");
        // 查询emr对外的参数
        Map<String, Object> f7Params = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "epm", "emr", "MemberF7Service",
                isMultiF7 ? "openMultiF7" : "openSingleF7", new Object[]{params});

        // With a null reply no form opens, although the callback and page cache have already been
        // changed.
        if (f7Params != null) {
            dealListShowParameter(formShowParameter, parameter);
            String formId = (String) f7Params.get("formId");
            formShowParameter.setFormId(formId);
            Map<String, Object> customParams = (Map<String, Object>) f7Params.get("customParams");
            // Only the reply's customParams become form parameters here, whereas the EB and CM
            // paths also copy the request map.
            formShowParameter.getCustomParams().putAll(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(closeCallBack);
            String caption = (String) f7Params.get("caption");
            // A caption given by the caller overrides the service caption; with neither, the form
            // keeps its own.
            if (StringUtils.isNotEmpty(parameter.getCaption())) {
                caption = parameter.getCaption();
            }
            if (caption != null) {
                formShowParameter.setCaption(caption);
            }
            view.showForm(formShowParameter);
        }

    }

    protected void openCmF7(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack closeCallBack,
            boolean isMultiF7) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelId", parameter.getModelId());
        params.put("dimensionId", parameter.getDimensionId());
        params.put("cslSchemeId", parameter.getViewId());
        params.put("customFilter", parameter.getCustomCommFilters());
        params.put("isHiddenLocalradio", parameter.isShowCustomProperty() ? "true" : "false");
        //构造当前选择的数据
        List<Map<String, Object>> selectedList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(parameter.getSelectRange())) {
            int seq = 1;
            for (ISelectRange val : parameter.getSelectRange()) {
                if (val instanceof IMemberRange) {
                    Map<String, Object> memberMap = new HashMap<>(2);
                    memberMap.put("seq", seq);
                    memberMap.put("mid1", val.getMemberId());
                    memberMap.put("mnum1", ((IMemberRange) val).getMemberNumber());
                    memberMap.put("mname1", ((IMemberRange) val).getMemberName());
                    // Scope is sent as a string, e.g. scope 2 becomes "2".
                    memberMap.put("filltypevalue1", val.getScope() + "");
                    selectedList.add(memberMap);
                    seq++;
                }
            }
        }
        // Tests the input list, not selectedList, so if no entry is an IMemberRange an empty JSON list
        // is still sent.
        if (CollectionUtils.isNotEmpty(parameter.getSelectRange())) {
            params.put("selected", SerializationUtils.toJsonString(selectedList));
        }
        dealCallCloseBack(parameter, view, closeCallBack);

        // Always a plain FormShowParameter. For a CM app dealListShowParameter below then changes
        // nothing, so the form keeps its default size.
        FormShowParameter formShowParameter = new FormShowParameter();
        // The multi-select service method is used whenever the caller asked for multi-select, even
        // when coming through openSingleF7.
        String methodName = parameter.isMultiSelect() || isMultiF7 ? "openMultiF7" : "openSingleF7";
        Map<String, Object> f7Params = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                AppTypeEnum.CM.getColudNum(), AppTypeEnum.CM.getAppId(), "MemberF7Service", methodName,
                new Object[]{params});
        if (f7Params != null) {
            String formId = (String) f7Params.get("formId");
            formShowParameter.setFormId(formId);
            // The request map is copied first and the reply's customParams after it, so reply keys
            // win on a collision.
            formShowParameter.getCustomParams().putAll(params);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String caption = (String) f7Params.get("caption");
            if (StringUtils.isNotEmpty(parameter.getCaption())) {
                caption = parameter.getCaption();
            }
            if (caption != null) {
                formShowParameter.setCaption(caption);
            }
            dealListShowParameter(formShowParameter, parameter);
            Map<String, Object> customParams = (Map<String, Object>) f7Params.get("customParams");
            if (customParams != null) {
                formShowParameter.getCustomParams().putAll(customParams);
            }
            // Multi-select requested through openSingleF7 also puts a byte-serialized showScopes
            // array on the form.
            if (parameter.isMultiSelect() && !isMultiF7) {
                formShowParameter.setCustomParam("showScopes",
                        ObjectSerialUtil.toByteSerialized(new int[]{10}));
            }
            formShowParameter.setCloseCallBack(closeCallBack);
            view.showForm(formShowParameter);
        }
    }

    /**
     * List settings apply only to a ListShowParameter: preselected rows, lookup mode, hidden used
     * and approved filters, and the caller's multi-select flag. Apps other than CM also get a
     * fixed inline size of 1200 by 750 pixels.
     */
    protected static void dealListShowParameter(@NotNull FormShowParameter showParameter,
            @NotNull SdkMemberF7Parameter f7Param) {
        if (showParameter instanceof ListShowParameter) {
            dealSelectRows((ListShowParameter) showParameter, f7Param);
        }
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
        }
        if (!AppTypeEnum.isCMApp(
                f7Param.getAppNum())) {
            StyleCss css = new StyleCss();
            css.setWidth("1200px");
            css.setHeight("750px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
        }

    }

    /**
     * Replaces any rows already on the list parameter with the caller's ranges, keyed by member
     * id. In single select only the first range is kept, e.g. three ranges leave one row.
     */
    private static void dealSelectRows(ListShowParameter showParameter, SdkMemberF7Parameter f7Param) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        List<ISelectRange> listSelectedRows = f7Param.getSelectRange();
        if (kd.bos.util.CollectionUtils.isNotEmpty(listSelectedRows)) {
            for (ISelectRange selectRange : listSelectedRows) {
                selectedRows.add(new ListSelectedRow(selectRange.getMemberId()));
                if (!f7Param.isMultiSelect()) {
                    break;
                }
            }
        }
    }

    protected void openEbF7(IFormView view, SdkMemberF7Parameter parameter, CloseCallBack closeCallBack,
            boolean isMultiF7) {
        // The EB request names the model by its show number and the dimension by its number rather
        // than by ids.
        Map<String, Object> params = new HashMap<>(16);
        ModelCache modelCache = ModelCacheHelper.get(parameter.getModelId());
        BaseDimensionBean dimensionBean = modelCache.getDimensionById(parameter.getDimensionId());
        params.put("databaseNumber", modelCache.getModel().getShowNumber());
        params.put("dimensionNumber", dimensionBean.getNumber());
        params.put("viewId", parameter.getViewId());
        // Flags are sent as the strings "true" or "false".
        params.put("canSelectRoot", parameter.isCanSelectRoot() ? "true" : "false");
        params.put("switchView", parameter.isEnableView() ? "true" : "false");
        params.put("showProperty", parameter.isShowCustomProperty() ? "true" : "false");
        params.put("customCommonFilters", parameter.getCustomCommFilters());
        //构造当前选择的数据
        params.put("multiSelect", parameter.isMultiSelect() ? "true" : "false");
        List<Map<String, Object>> selectedList = new ArrayList<>(16);
        List<ISelectRange> selectRanges = parameter.getSelectRange();
        if (selectRanges != null) {
            // Each range is wrapped as {dataMap: {id, scope}}, with scope as a string; "selected"
            // is sent only when there is a range.
            selectRanges.forEach(e -> {
                Map<String, Object> memberMap = new HashMap<>(2);
                memberMap.put("id", e.getMemberId());
                memberMap.put("scope", e.getScope() + "");
                Map<String, Object> rowMap = new HashMap<>(1);
                rowMap.put("dataMap", memberMap);
                selectedList.add(rowMap);
            });
        }
        if (!selectedList.isEmpty()) {
            params.put("selected", SerializationUtils.toJsonString(selectedList));
        }
        dealCallCloseBack(parameter, view, closeCallBack);
        // Same single/multi choice of show parameter as openEmrF7.
        FormShowParameter formShowParameter = isMultiF7 ? new FormShowParameter() : new ListShowParameter();
        // 查询eb对外的参数
        Map<String, Object> f7Params = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "epm",
                "eb",
                "MemberF7Service",
                isMultiF7 ? "openMultiF7" : "openSingleF7", new Object[]{params});

        if (f7Params != null) {
            // The reply's paramKey/paramValue pair is added to the request map, which is then
            // copied whole into the form's custom parameters.
            params.put((String) f7Params.get("paramKey"), f7Params.get("paramValue"));
            String formId = (String) f7Params.get("formId");
            dealListShowParameter(formShowParameter, parameter);
            formShowParameter.setFormId(formId);
            formShowParameter.getCustomParams().putAll(params);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(closeCallBack);
            String caption = (String) f7Params.get("caption");
            if (StringUtils.isNotEmpty(parameter.getCaption())) {
                caption = parameter.getCaption();
            }
            if (caption != null) {
                formShowParameter.setCaption(caption);
            }
            view.showForm(formShowParameter);
        }
    }
}
