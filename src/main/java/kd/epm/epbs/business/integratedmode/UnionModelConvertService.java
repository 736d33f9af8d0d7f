/*
 * A subclass of EpbsIntegratedModelHelper for use without a form. getFuncEnv passes the model id
 * through to getFuncEnvMicroService, and the permission hook returns the given where text
 * unchanged. Every tree, edit, deploy and delete hook throws UnsupportedOperationException, so
 * calling one of them on this class fails at once rather than touching a form.
 */
package kd.epm.epbs.business.integratedmode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.integratedmode.UiData;

/**
 * The remote service "UnionModelConvertService" the storage-scheme task calls: converts a saved flow to
 * its job JSON (unionModelConvert) and gives the variable values its filters use (getFuncEnv). No form is
 * involved, so the designer's form hooks are never reached here.
 */
public class UnionModelConvertService extends EpbsIntegratedModelHelper {

    public EPDMDataResponse<Map<String, FuncEnv>> getFuncEnv(String dataModelId) {
        // The response is exactly what the helper's micro-service call returns.
        return getFuncEnvMicroService(dataModelId);
    }

    @Override
    public void initDataModelTree(TreeView treeView, String modelCategory) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String DataModelPermHelperFilterRecords(Long modelId, String customWhere) {
        // Returns the caller's where text as given, adding nothing for modelId.
        return customWhere;
    }

    @Override
    public DynamicObject EpdmAnalysisEnumGetLoadSingle(Object primaryKey, boolean fullLoad) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void editBasicInfo(Long modelId, String number, Long catalogId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deploy(AbstractFormPlugin plugin, UiData data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void doDeleteTable(AbstractFormPlugin plugin) {
        throw new UnsupportedOperationException();
    }
}
