/*
 * Test-side designer helper. SendToVue records each event on a host.View instead of sending it.
 * Each public wrapper takes a view, wraps it in a fresh AbstractFormPlugin and calls the inherited
 * plugin-taking method, so state lives only on the view. The tree, permission, enum, editing,
 * deploy and delete hooks are emptied or passed through. executeAndWait starts a storage scheme
 * run and polls its task row before reading the output table.
 */
package kd.epm.epbs.business.integratedmode;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.UiData;

/** The app's designer plugin side, as small as the helper needs; what it sends to the front end is
 *  recorded on the view ("vue:" + event type). The plugin-taking events are reached through a view. */
public class DesignerHelper extends EpbsIntegratedModelHelper {

    @Override
    public <T> void SendToVue(IFormView view, PluginCallbackEvent<T> data) {
        ((host.View) view).record("vue:" + data.getType(), data.getData());
    }

    /**
     * A new anonymous plugin on every call keeps no plugin state between calls.
     */
    private static AbstractFormPlugin plugin(IFormView view) {
        AbstractFormPlugin p = new AbstractFormPlugin() {
        };
        p.setView(view);
        return p;
    }

    /** The designer's run of the storage scheme with this id; the job runs on a pool, so this waits until
     *  the task row is finished and gives the rows of the model's table then. */
    public static List<Object[]> executeAndWait(Long id) throws InterruptedException {
        // The task is loaded before execute so its content's tableName is at hand for the final
        // query.
        EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageSchemeById(id);
        execute(task, id);
        // Polls at most 600 times at 50 ms, about 30 seconds, until runstatus is "2". If that
        // never happens, the loop ends and the table is read anyway.
        for (int i = 0; i < 600 && !"2".equals(BusinessDataServiceHelper.loadSingle(id, "epdm_undm_task").getString("runstatus")); i++) {
            Thread.sleep(50);
        }
        // Rows come back ordered by the second column, so the same data always gives the same
        // order.
        return host.Database.query("select * from " + JSON.parseObject(task.getContent()).getString("tableName") + " order by 2", null).rows;
    }

    public void save(IFormView view, JSONObject obj) {
        save(plugin(view), obj);
    }

    public void calcFields(IFormView view, JSONObject obj) {
        // Always passes the fixed names "calc_field" and "epdm_calc_field" to the inherited
        // method.
        calcFields(plugin(view), obj, "calc_field", "epdm_calc_field");
    }

    public void f7Click(IFormView view, JSONObject obj) {
        f7Click(plugin(view), obj);
    }

    public void f7ClickCallback(IFormView view, Object picked) {
        // Wraps the picked value in a closed-callback event with the view as source and the key
        // "memberf7_callback".
        f7ClickCallback(plugin(view), new ClosedCallBackEvent(view, "memberf7_callback", picked));
    }

    public void storageScheme(IFormView view) {
        storageScheme(plugin(view));
    }

    @Override
    public void initDataModelTree(TreeView treeView, String modelCategory) {
    }

    @Override
    protected String DataModelPermHelperFilterRecords(Long modelId, String customWhere) {
        // The where clause is returned unchanged, so no permission filtering narrows the records.
        return customWhere;
    }

    @Override
    public DynamicObject EpdmAnalysisEnumGetLoadSingle(Object primaryKey, boolean fullLoad) {
        // Always null, so no enum object is loaded here.
        return null;
    }

    @Override
    public void editBasicInfo(Long modelId, String number, Long catalogId) {
    }

    @Override
    public void deploy(AbstractFormPlugin plugin, UiData data) {
    }

    @Override
    public void doDeleteTable(AbstractFormPlugin plugin) {
    }
}
