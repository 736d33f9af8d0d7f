/*
 * Moves a combo model between environments as a versioned JSON package. exportComboModel checks
 * that the model exists and is a combo model. It then packs the model's number, name, UI
 * configuration and, when present, its deployment task into an ExportPackage tagged with
 * CURRENT_VERSION. importComboModel validates the new number, parses the package, and requires the
 * same version and a UI configuration. It saves the UI under the new number and name and, when the
 * package has a deployment scheme, saves a new task linked to the saved model.
 */
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSON;

import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.integratedmode.DeploySchemeData;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.ExportPackage;
import kd.epm.epbs.common.integratedmode.ModelInfo;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * 组合模型导出导入服务
 */
public class ComboModelExportImportService {

    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, ComboModelExportImportService.class);
    /**
     * One or more ASCII letters, digits or underscores across the whole string: "abc_01" passes,
     * while "abc-01", "ab c" and the empty string fail.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[a-zA-Z0-9_]+$");
    /**
     * Written into each export and matched exactly on import, so a package with "1.00" or no
     * version at all is rejected.
     */
    private static final String CURRENT_VERSION = "1.0";

    /**
     * Each failed check logs and throws KDBizException before anything is built, so a missing or
     * non-combo model never yields a partial package.
     */
    public static String exportComboModel(Long modelId) {
        // 1. 查询模型 id + number + name
        DynamicObject modelObj = QueryServiceHelper.queryOne(
            EpdmDatamodelEnum.getFormId(), "id,number,name",
            new QFilter("id", "=", modelId).toArray());
        if (modelObj == null) {
            logger.error("exportComboModel fail: modelId=" + modelId + " not found", null);
            throw new KDBizException(
                ResManager.loadKDString("模型 ID 未找到", "ComboModelExportImportService_1", "epm-epbs-business"));
        }

        // 2. 校验为组合模型并获取 UI 配置
        if (!IntegratedModeUtils.isCombo(modelId)) {
            logger.error("exportComboModel fail: modelId=" + modelId + " is not combo model", null);
            throw new KDBizException(
                ResManager.loadKDString("该模型不是组合模型", "ComboModelExportImportService_2", "epm-epbs-business"));
        }
        UiData uiData = IntegratedModeUtils.getUiData(modelId);
        if (uiData == null) {
            logger.error("exportComboModel fail: getUiData returned null, modelId=" + modelId, null);
            throw new KDBizException(
                ResManager.loadKDString("获取模型配置数据失败", "ComboModelExportImportService_7", "epm-epbs-business"));
        }

        // 3. 获取部署方案
        EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageScheme(modelId.toString());
        // Null when the model has no task or its task has deploy status "0"; the package then
        // carries no deployScheme, and import creates no task.
        DeploySchemeData deployScheme = convertToDeploySchemeData(storageScheme);

        // 4. 组装导出包
        ModelInfo modelInfo = new ModelInfo();
        // Only number and name are exported; the source id is not, so import never refers back to
        // the source model.
        modelInfo.setNumber(modelObj.getString("number"));
        modelInfo.setName(modelObj.getString("name"));

        ExportPackage exportPackage = new ExportPackage();
        exportPackage.setVersion(CURRENT_VERSION);
        exportPackage.setModelInfo(modelInfo);
        exportPackage.setUiData(uiData);
        exportPackage.setDeployScheme(deployScheme);

        return JSONUtils.toString(exportPackage);
    }

    /**
     * 将 EPDM_UNDM_TASK 转换为 DeploySchemeData。
     * 任务为空或部署状态为 "0" 时返回 null。
     */
    private static DeploySchemeData convertToDeploySchemeData(EPDM_UNDM_TASK task) {
        // Only the schedule fields, content and variable config are copied; importComboModel fills
        // number, name, linked model id and statuses from its own arguments and fixed values.
        if (task == null || "0".equals(task.getDepstatus())) {
            return null;
        }
        DeploySchemeData data = new DeploySchemeData();
        data.setAct(task.getAct());
        data.setType(task.getType());
        data.setMonth(task.getMonth());
        data.setWeek(task.getWeek());
        data.setDay(task.getDay());
        data.setHour(task.getHour());
        data.setMinute(task.getMinute());
        data.setContent(task.getContent());
        data.setVarcfg(task.getVarcfg());
        return data;
    }

    /**
     * Checks run in this order: number format, JSON parsing, null package, version, uiData. Each
     * failure logs and throws KDBizException before anything is saved.
     */
    public static Long importComboModel(String exportJson, String number, String name, String catalog) {
        // 1. 校验编码格式并解析
        if (number == null || !NUMBER_PATTERN.matcher(number).matches()) {
            logger.error("importComboModel fail: invalid number format, number=" + number, null);
            throw new KDBizException(
                ResManager.loadKDString("编码格式有误，仅允许字母、数字、下划线", "ComboModelExportImportService_3", "epm-epbs-business"));
        }

        ExportPackage pkg;
        try {
            // Any parse exception becomes the same business error as a null result, with the cause
            // kept only in the log.
            pkg = JSON.parseObject(exportJson, ExportPackage.class);
        } catch (Exception e) {
            logger.error("importComboModel fail: JSON parse error, number=" + number, e);
            throw new KDBizException(
                ResManager.loadKDString("数据格式解析失败", "ComboModelExportImportService_4", "epm-epbs-business"));
        }

        if (pkg == null) {
            logger.error("importComboModel fail: parsed ExportPackage is null, number=" + number, null);
            throw new KDBizException(
                ResManager.loadKDString("数据格式解析失败", "ComboModelExportImportService_4", "epm-epbs-business"));
        }

        // 2. 校验版本兼容性
        if (!CURRENT_VERSION.equals(pkg.getVersion())) {
            logger.error("importComboModel fail: incompatible version=" + pkg.getVersion()
                + ", number=" + number, null);
            throw new KDBizException(
                ResManager.loadKDString("导出数据版本不兼容，当前支持版本：" + CURRENT_VERSION, "ComboModelExportImportService_5", "epm-epbs-business"));
        }

        // 3. 校验 uiData 不为 null
        UiData uiData = pkg.getUiData();
        if (uiData == null) {
            logger.error("importComboModel fail: uiData is null in export package, number=" + number, null);
            throw new KDBizException(
                ResManager.loadKDString("导出数据缺少 uiData 配置", "ComboModelExportImportService_6", "epm-epbs-business"));
        }

        // 4. 保存 UI 到目标环境
        uiData.setNumber(number);
        uiData.setName(name);
        // The source model's table is not taken over: the new table name follows from the new number.
        uiData.setTableName(null);
        // The returned id links the new task and is also the method's result.
        Long newModelId = IntegratedModeUtils.saveOrUpdateByLinkedModeId(uiData, catalog);

        // 5. 保存 task
        DeploySchemeData deployScheme = pkg.getDeployScheme();
        // Packages exported without an active task skip task creation entirely.
        if (deployScheme != null) {
            EPDM_UNDM_TASK task = new EPDM_UNDM_TASK();
            task.setLinkmodelid(newModelId);
            task.setNumber(number);
            task.setName(name);
            task.setAct(deployScheme.getAct());
            task.setType(deployScheme.getType());
            task.setMonth(deployScheme.getMonth());
            task.setWeek(deployScheme.getWeek());
            task.setDay(deployScheme.getDay());
            task.setHour(deployScheme.getHour());
            task.setMinute(deployScheme.getMinute());
            // The scheme's flow is pointed at the new model, as the conversion writes to its id and number.
            UiData content = JSONUtils.parse(deployScheme.getContent(), UiData.class);
            if (content != null) {
                content.setId(uiData.getId());
                content.setNumber(number);
                content.setName(name);
                content.setTableName(uiData.getTableName());
            }
            // If the content does not parse to a UiData, the original string is stored unchanged.
            task.setContent(content == null ? deployScheme.getContent() : JSONUtils.toString(content));
            task.setVarcfg(deployScheme.getVarcfg());
            // New tasks start with deploy status "1" and run status "0", whatever the source
            // task's statuses were.
            task.setDepstatus("1");
            task.setRunstatus("0");
            IntegratedModeUtils.save(task);
        }

        return newModelId;
    }
}
