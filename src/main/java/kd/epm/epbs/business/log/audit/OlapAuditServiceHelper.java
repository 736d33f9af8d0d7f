/*
 * Static entry points for multidimensional audit logs: checking whether auditing is on for a
 * model, attaching audit data to OLAP commands, paging through logged records, and opening the log
 * page. Writing and querying are delegated to OlapAuditService. enhanceCommandWithAudit asks
 * isOpenAudit first, so the service is not called when the EPM001 setting is off. search merges
 * current and legacy records into one page. openOpLogPage turns a LogPageParam into custom
 * parameters for the form chosen by getLogFormId.
 */
package kd.epm.epbs.business.log.audit;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.apitest.ApiTest;
import kd.epm.epbs.common.apitest.ApiTestMethod;
import kd.epm.epbs.common.apitest.ApiTestModel;
import kd.epm.epbs.common.apitest.ApiTestParam;
import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;

@ApiTest(value = "多维审计日志接口", feature = ApiTestFeatureEnum.LOG)
public class OlapAuditServiceHelper {

    private static final Log LOG = LogFactory.getLog(OlapAuditServiceHelper.class);
    /**
     * Custom-parameter keys under which openOpLogPage passes options to the opened log page.
     */
    public static final String VISIBLE_FALSE = "visible_false";
    public static final String ENABLE_FALSE = "enable_false";
    public static final String CUSTOM_MEMBER = "custom_member";
    public static final String START_TIME = "start_time";
    public static final String NEED_VALID_AUDIT = "need_valid_audit";

    @ApiTestMethod("审计日志是否开启（参数：EPM001）")
    public static boolean isOpenAudit(@ApiTestParam("体系ID") Long modelId) {
        return ParamSettingServiceHelper.getBooleanWithChild(modelId,"EPM001", "opendatalog");
    }

    @ApiTestMethod(value = "保存审计日志", test = false)
    public static void enhanceCommandWithAudit(@ApiTestParam("体系ID") Long modelId,
                                               @ApiTestParam("Cube编码") String cubeNumber,
                                               @ApiTestParam("多维指令集合") Collection<CommandInfo> commandInfos) {
        // Copies the commands into a new list and hands them to the context-based overload, so the
        // same checks apply.
        enhanceCommandWithAudit(new OlapAuditContext(modelId, cubeNumber, new ArrayList<>(commandInfos)));
    }

    @ApiTestMethod(value = "保存审计日志", test = false)
    public static void enhanceCommandWithAudit(@ApiTestParam("审计日志上下文")OlapAuditContext auditContext) {
        // The commands must be non-empty even when auditing is off. Otherwise Preconditions throws
        // IllegalArgumentException before the setting is read.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(auditContext.getCommandInfos()), "parameter commandInfo can not be null");
        if (isOpenAudit(auditContext.getModelId())) {
            // 审计日志必须捕获异常，记录日志但不影响主链路
            try {
                // Only Exception is caught here; an Error still reaches the caller.
                OlapAuditService.getInstance().enhanceCommandWithAuditReal(auditContext);
            } catch (Exception e) {
                LOG.info("enhanceCommandWithAudit failed:" + e.getMessage(), e);
            }
        }
    }

    @ApiTestMethod(value = "查询审计日志", test = false)
    public static Page<AuditLogBill> search(@ApiTestParam("查询条件")AuditLogQueryParam queryParam,
                                            @ApiTestParam("当前页数") Integer page,
                                            @ApiTestParam("每页记录数") Integer pageSize) {
        // Current records are queried first, and their total decides where legacy records start.
        // Example with pageSize 10 and 25 current records: page 3 holds current rows 21 to 25, so
        // legacy rows are fetched from offset max(0, 20 - 25) = 0, five of them. Page 4 holds no
        // current rows, so the offset is 30 - 25 = 5 and the request size is 10. When the current
        // page is already full, the legacy request size is zero.
        Page<AuditLogBill> list = OlapAuditService.getInstance().search(queryParam.getModelId(), queryParam, page, pageSize,false);
        // 兼容老版本数据: old records follow all current ones, so this page's old part starts where they end
        Page<AuditLogBill> history = OlapAuditService.getInstance().searchFrom(queryParam.getModelId(), queryParam,
                Math.max(0L, (long) (page - 1) * pageSize - list.getTotal()), pageSize - list.getRecords().size(), true);
        // Legacy records are appended after the current ones, and the total becomes the sum of
        // both counts.
        list.getRecords().addAll(history.getRecords());
        list.setTotal(list.getTotal() + history.getTotal());
        return list;
    }

    @ApiTestMethod(value = "打开审计日志/多维数据变动日志页面", test = false)
    public static void openOpLogPage(@ApiTestParam("当前FormView") IFormView formView,
                                     @ApiTestParam("体系ID") Long modelId,
                                     @ApiTestParam("维度成员编码") Map<String, ?> memberMap,
                                     @ApiTestParam("扩展参数") LogPageParam logPageParam) {
        // A missing model or missing dimension members stop here with a tip instead of opening the
        // page.
        if (IDUtils.isNull(modelId)) {
            formView.showTipNotification(ResManager.loadKDString("请选择体系。", "OlapAuditServiceHelper_1", "epm-epbs-business", new Object[0]));
            return;
        }
        if (null == memberMap || memberMap.isEmpty()) {
            formView.showTipNotification(ResManager.loadKDString("请选择完整维度。", "OlapAuditServiceHelper_2", "epm-epbs-business", new Object[0]));
            return;
        }
        // A null parameter becomes defaults: not audit, old version, no extras.
        if (null == logPageParam) {
            logPageParam = new LogPageParam();
        }
        // Only options that are actually set are added, so the page gets no key for absent ones.
        Map<String, Object> params = Maps.newHashMap();
        params.put(CUSTOM_MEMBER, memberMap);
        params.put("KEY_MODEL_ID", String.valueOf(modelId));
        if (IDUtils.isNotNull(logPageParam.getDatasetId())) {
            params.put("KEY_DATASET_ID", String.valueOf(logPageParam.getDatasetId()));
        }
        if (CollectionUtils.isNotEmpty(logPageParam.getVisibleFalse())) {
            params.put(VISIBLE_FALSE, logPageParam.getVisibleFalse());
        }
        if (CollectionUtils.isNotEmpty(logPageParam.getEnableFalse())) {
            params.put(ENABLE_FALSE, logPageParam.getEnableFalse());
        }
        if (null != logPageParam.getStartTime()) {
            params.put(START_TIME, logPageParam.getStartTime());
        }
        // 审计日志不需要校验历史数据版本
        if (logPageParam.isAudit()) {
            // Stored as the string false, not as a Boolean, just as the ids above are passed as
            // strings.
            params.put(NEED_VALID_AUDIT, Boolean.FALSE.toString());
        }
        if (logPageParam.getSrcAppType() != null) {
            params.put("model.srcappnum", logPageParam.getSrcAppType().getAppNum());
        }
        if (logPageParam.getTarAppTypes() != null) {
            // Target app numbers are joined with commas in list order; for example, two targets
            // give num1,num2.
            params.put("model.tarappnums", logPageParam.getTarAppTypes().stream().map(e -> e.getAppNum()).collect(Collectors.joining(",")));
        }
        // New-version pages open through a ReportShowParameter, older ones through a plain
        // FormShowParameter.
        FormShowParameter showParameter = logPageParam.isNewVersion() ? new ReportShowParameter() : new FormShowParameter();
        // Reads the isNewVersion field directly; it holds the same value that isNewVersion()
        // returns.
        showParameter.setFormId(getLogFormId(logPageParam.isAudit(), logPageParam.isNewVersion));
        // 设置父页面ID
        showParameter.setParentPageId(formView.getPageId());
        showParameter.setHasRight(true);
        // The app id comes from the calling form's own show parameter. The open style is set
        // before the custom params are merged in.
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, formView, formView.getFormShowParameter().getAppId());
        // Entries in params replace any custom params with the same key that are already present.
        showParameter.getCustomParams().putAll(params);
        if (StringUtils.isNotEmpty(logPageParam.getCaption())) {
            showParameter.setCaption(logPageParam.getCaption());
        }
        formView.showForm(showParameter);
    }

    /**
     * Old-version pages share one form for audit and trace logs; only new versions pick separate
     * forms. Example: (true, true) gives epbs_audit_olaplog_v2, (false, true) gives
     * epbs_trace_olaplog_v2, and isNewVersion false gives epbs_olap_log_trace.
     */
    public static String getLogFormId(boolean isAudit, boolean isNewVersion) {
        if (isAudit) {
            return isNewVersion ? "epbs_audit_olaplog_v2" : "epbs_olap_log_trace";
        }
        return isNewVersion ? "epbs_trace_olaplog_v2" : "epbs_olap_log_trace";
    }

    @ApiTestModel("扩展参数")
    public static class LogPageParam {
        @ApiTestParam("是否审计日志")
        private boolean audit;
        @ApiTestParam("数据集ID（预算体系）")
        private Long datasetId;
        @ApiTestParam("标题")
        private String caption;
        @ApiTestParam("开始时间")
        private Date startTime;
        @ApiTestParam("隐藏控件")
        private List<String> visibleFalse;
        @ApiTestParam("锁定控件")
        private List<String> enableFalse;
        @ApiTestParam("是否新版本")
        private boolean isNewVersion;
        @ApiTestParam("体系源应用")
        private AppTypeEnum srcAppType;
        @ApiTestParam("体系适配应用")
        private List<AppTypeEnum> tarAppTypes;

        public Long getDatasetId() {
            return datasetId;
        }

        public void setDatasetId(Long datasetId) {
            this.datasetId = datasetId;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public boolean isAudit() {
            return audit;
        }

        public void setAudit(boolean audit) {
            this.audit = audit;
        }

        public List<String> getVisibleFalse() {
            return visibleFalse;
        }

        public void setVisibleFalse(List<String> visibleFalse) {
            this.visibleFalse = visibleFalse;
        }

        public List<String> getEnableFalse() {
            return enableFalse;
        }

        public void setEnableFalse(List<String> enableFalse) {
            this.enableFalse = enableFalse;
        }

        public boolean isNewVersion() {
            return isNewVersion;
        }

        public void setNewVersion(boolean newVersion) {
            isNewVersion = newVersion;
        }

        public AppTypeEnum getSrcAppType() {
            return srcAppType;
        }

        public void setSrcAppType(AppTypeEnum srcAppType) {
            this.srcAppType = srcAppType;
        }

        public List<AppTypeEnum> getTarAppTypes() {
            return tarAppTypes;
        }

        public void setTarAppTypes(List<AppTypeEnum> tarAppTypes) {
            this.tarAppTypes = tarAppTypes;
        }
    }


}
