/*
 * Opens the business-model selection list as a modal lookup form. openF7 hands the request to one
 * shared DataModelF7. Its open validates the parameter, builds a ListShowParameter with a unique
 * page id, and lets dealListShowParameter copy onto it the preselected rows, the parameter JSON,
 * the multi-select flag, the callback and a fixed size. It then sets the form id and shows the
 * form. getShowParameter and getShowFormId can be overridden to change the parameter object or the
 * target form.
 */
package kd.epm.epbs.business.importscheme.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

public abstract class NewDataModelF7Utils {
    private static final Log log = LogFactory.getLog(NewDataModelF7Utils.class);

    /**
     * Single stateless instance shared by every openF7 call.
     */
    protected static final DataModelF7 baseataF7 = new DataModelF7();

    /**
     * 通用f7实现
     */
    public static class DataModelF7 {

        public void open(@NotNull IFormView view, @NotNull DataModelF7Parameter f7Param, CloseCallBack closeCallBack){
            // Validation runs first, so a parameter lacking a model or business-model id throws
            // before any form is built.
            f7Param.check();
            ListShowParameter showParameter = getShowParameter();
            // Joins the caller's page id, the model id and a generated id, e.g. "p1_100_" plus the
            // generated part, so repeated opens from the same view get distinct page ids.
            String pageId = view.getPageId() + "_" + f7Param.getModelId() + "_" + DBServiceHelper.genStringId();
            showParameter.setPageId(pageId);
            dealListShowParameter(showParameter, f7Param, closeCallBack);
            showParameter.setFormId(getShowFormId(f7Param));
            view.showForm(showParameter);
        }

        protected ListShowParameter getShowParameter(){
            return new ListShowParameter();
        }

        protected String getShowFormId(@NotNull DataModelF7Parameter f7Param) {
            return f7Param.getF7FormId();
        }
    }

    /**
     * 统一对ListShowParameter对象进行处理
     */
    private static void dealListShowParameter(@NotNull FormShowParameter showParameter, @NotNull DataModelF7Parameter f7Param, CloseCallBack closeCallBack){
        // Selected rows are only copied for list parameters, since only ListShowParameter carries
        // a selected-row collection.
        if (showParameter instanceof ListShowParameter) {
            // 设置已选中行
            dealSelectRows((ListShowParameter)showParameter, f7Param);
        }
        // 加入相关的参数
        String f7ParamStr = JSON.toJSONString(f7Param);
        log.info("f7Parameter-"+f7ParamStr);
        showParameter.setCustomParam("Datamodel_F7_Param", f7ParamStr);
        // The runtime class name is stored next to the JSON, so a subclass of DataModelF7Parameter
        // can be told apart by whoever reads the custom parameters.
        showParameter.setCustomParam("Datamodel_F7_Param_ClassName", f7Param.getClass().getTypeName());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        if (showParameter instanceof ListShowParameter) {
            ((ListShowParameter) showParameter).setLookUp(true);
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
        }

        // A null callback leaves any callback already on the parameter in place.
        if ( closeCallBack !=  null ) {
            showParameter.setCloseCallBack(closeCallBack);
        }

        StyleCss css = new StyleCss();
        css.setWidth("850px");
        css.setHeight("650px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
    }

    /**
     * 设置已选中行
     */
    private static void dealSelectRows(ListShowParameter showParameter, DataModelF7Parameter f7Param) {
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        // Cleared first so that only the parameter's own ids end up preselected.
        selectedRows.clear();
        ListSelectedRowCollection listSelectedRows = f7Param.selectedListRows();
        if (CollectionUtils.isNotEmpty(listSelectedRows)) {
            if (f7Param.isMultiSelect()) {
                selectedRows.addAll(listSelectedRows);
            } else {
                // In single-select mode only the first row is kept; with more than one id, which
                // one comes first depends on the id set's iteration order.
                selectedRows.add(listSelectedRows.get(0));
            }
        }
    }

    /**
     * 打开业务模型F7
     * 
     * @param view           当前界面
     * @param f7Param        f7参数对象
     */
    public static void openF7(@NotNull IFormView view, @NotNull DataModelF7Parameter f7Param,
                              CloseCallBack closeCallBack) {
        // Always goes through the shared DataModelF7, so overrides in DataModelF7 subclasses take
        // effect only when that subclass's open is called directly.
        baseataF7.open(view, f7Param, closeCallBack);
    }
}
