/*
 * Runs data-engine storage tasks: startTaskJob retries doTaskJob, which turns the task's config
 * into a job JSON and a target data model through a remote conversion service. doTaskJob then
 * clears old target rows according to the storage type and submits a join job, whose callback
 * either merges the returned rows or just records completion. Progress goes into one monitor
 * record, created by startTask and then updated by updateStatus with percents 0.1, 0.3, 0.4, 0.6,
 * 0.9 and finally 1. startTask must therefore run before any updateStatus call that passes a
 * monitor id. The helpers at the end match schedule fields, purge old monitor records and build
 * filters from the task's variables.
 */
package kd.epm.epbs.business.dataengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.mservice.helper.MDDSaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpdmWhere;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskRunStatusEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmUndmTaskEnum;
import kd.epm.epbs.common.enums.form.dbe.EpdmUndmTkMonitorEnum;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * All members are static and the class keeps no state of its own; every call reloads the rows it
 * needs from the task and monitor forms.
 */
public class DataEngineTaskHelper {

    /**
     * cloudId, appId and serviceName address the remote service that both buildConfig
     * ("unionModelConvert") and buildFilter ("getFuncEnv") call through DispatchServiceHelper.
     */
    private final static String cloudId = "epm";
    private final static String appId = "epdm";
    private final static String serviceName = "UnionModelConvertService";
    /**
     * The parameter group that getParams reads; the next two constants are its keys for the
     * disable-on-failure flag and the attempt count.
     */
    private final static String unModelPersistenceParam="UnModelPersistenceParam";
    private final static String matfailClsParam="model_matfail_cls";
    private final static String matfailRetryParam="model_matfail_retry";
    /**
     * The logger is registered under DataEngineTask, so entries from this helper appear in that
     * class's log category.
     */
    private final static Log log = LogFactory.getLog(DataEngineTask.class);

    /**
     * Calls doTaskJob until it returns true or matfailRetryVal attempts are used up, then records
     * a metric. For example, with a retry value of 3, two failures and a success leave retryCount
     * 3 and isSuccess true, so no disabling happens. With three failures and the flag set, the
     * task's depstatus becomes "0" and a note is appended to its latest monitor error.
     */
    public static void startTaskJob(long taskId, String json, String varcfg, EpdmUndmTaskActEnum act, StorageTypeEnum type) {
        long startTime = System.currentTimeMillis();
        Pair<Long,Boolean> pairParam=getParams();
        boolean matfailClsVal=pairParam.p2;
        Long matfailRetryVal=pairParam.p1;
        int retryCount = 0;
        boolean isSuccess = false;
        // getParams turns a missing or zero setting into 1, so with the defaults there is exactly
        // one attempt.
        while (retryCount < matfailRetryVal && !isSuccess) {
            retryCount++;
            isSuccess = doTaskJob(taskId, json, varcfg, act, type);
        }
        // The loop can also end at the attempt limit on a success, so both the count and the
        // failure must be checked before the task is disabled.
        if (matfailClsVal && retryCount == matfailRetryVal && !isSuccess) {
            updateTaskDepStatus(taskId, "0");
            // 装载最后一条告警信息
            QFilter monitorFilter=new QFilter(EpdmUndmTkMonitorEnum.task_id.s(),"=",taskId);
            // The query reads only the id of the newest monitor row, so the full row is loaded
            // again below before it is edited.
            DynamicObject[] monitors = QueryServiceHelper.query( EpdmUndmTkMonitorEnum.getFormId(), EpdmUndmTkMonitorEnum.id.s(), new QFilter[]{monitorFilter},
                    EpdmUndmTkMonitorEnum.createtime.s()+" desc",1
            ).toArray(new DynamicObject[0]);
            if (monitors.length>0){
                long monitorId=monitors[0].getLong(EpdmUndmTkMonitorEnum.id.s());
                DynamicObject monitor = BusinessDataServiceHelper.loadSingle( monitorId,EpdmUndmTkMonitorEnum.getFormId());
                if (null!=monitor) {
                    String existErr=D.s( monitor.get(EpdmUndmTkMonitorEnum.err.s()));
                    String appendMsg=ResManager.loadKDString("任务超过了最大可尝试次数，已经自动禁用，请修改正确后手动启用","DataEngineTaskHelper_1",
                            "epm-epbs-business", new Object[0]);
                    // The note is set as the whole error when none exists; otherwise it is added
                    // on a new line, so the last failure's message is kept.
                    monitor.set(EpdmUndmTkMonitorEnum.err.s(),StringUtils.isEmpty(existErr)?appendMsg:existErr+"\r\n"+appendMsg);
                    SaveServiceHelper.update(monitor);
                }
            }
        }

        // The metric duration covers all attempts plus the disable step. A failure to send it is
        // only logged, so it never changes the task's outcome.
        try {
            long endTime = System.currentTimeMillis();
            Map<String, String> labels = new HashMap<>(8);
            labels.put("taskId", String.valueOf(taskId));
            labels.put("act", act.name());
            labels.put("storageType", type.name());
            labels.put("retryCount", String.valueOf(retryCount));
            labels.put("result", isSuccess ? "1" : "0");
            BizMetricsServiceHelper.metrics("epm_epdm_storageSchemetask", new Date(),
                    labels,
                    endTime - startTime);
        } catch (Exception ex) {
            log.warn("startTaskJob metrics failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns (attempt count, disable flag). The defaults are 1 and false. Either value can be
     * replaced from the JSON parameter when its key is present, and a null or zero count is forced
     * back to 1.
     */
    public static Pair<Long,Boolean> getParams(){
        JSONObject object= ParamSettingServiceHelper.getJSON(0L,unModelPersistenceParam);
        boolean matfailClsVal=false;
        Long matfailRetryVal=1L;
        if (null!=object){
            if (object.containsKey(matfailClsParam)){
                matfailClsVal= object.getBoolean(matfailClsParam);
            }
            if (object.containsKey(matfailRetryParam)){
                matfailRetryVal=object.getLong(matfailRetryParam);
            }
        }
        if (null==matfailRetryVal||0==matfailRetryVal){
            matfailRetryVal = 1L;
        }
        return new Pair<>(matfailRetryVal,matfailClsVal);
    }

    /**
     * The monitor id is generated before anything can fail, so the catch block can still mark that
     * same monitor failed. jsonInfo stays empty until buildConfig succeeds; only then do failure
     * messages include the job JSON. A return of true means the job was submitted without an
     * exception, and the job's own result is written later by the callback in submitJob.
     */
    public static boolean doTaskJob(long taskId, String cfgJson, String varcfg, EpdmUndmTaskActEnum act, StorageTypeEnum type) {
        long monitorId = ID.genLongId();
        String jsonInfo="";
        try {
            DynamicObject task=startTask( taskId,monitorId);
            Pair<String,Long> pair= buildConfig( cfgJson,type,varcfg);
            String json=pair.p1;
            long model= pair.p2;
            jsonInfo="\nJSON:"+json;
            Pair<BizDataModelCUDRequest,DynamicObject> pairReq=buildRequest( model);
            BizDataModelCUDRequest request=pairReq.p1;
            DynamicObject modelObject=pairReq.p2;
            StringBuilder showCondition;
            // A request exists only when the model has a non-empty bizext. Without one, rows are
            // deleted straight from the model's physical table.
            if (null!=request&&null!=request.getBizModel()) {
                showCondition=deleteDataWithReq( request,type,task);
            } else {
                showCondition=deleteDataWithoutReq(  modelObject,model,type,task);
            }
            // A task id of 0 makes updateStatus leave the task row alone and only append to the
            // monitor. Both progress lines stay at 0.3.
            updateStatus(0L, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                    "",
                    String.format(ResManager.loadKDString("变量条件：%s","DataEngineTaskHelper_2",
                            "epm-epbs-business", new Object[0]),showCondition),
                        new BigDecimal("0.3") );
            updateStatus(0L, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                    "",
                    ResManager.loadKDString("清除历史数据完成","DataEngineTaskHelper_3",
                            "epm-epbs-business", new Object[0]),
                    new BigDecimal("0.3" ));
            submitJob( json,type,jsonInfo,request,model,task,monitorId,act);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            String content=ResManager.loadKDString("任务执行失败","DataEngineTaskHelper_4",
                    "epm-epbs-business", new Object[0]);
            content=content+jsonInfo;
            // Scheduled runs go back to WAITING so the scheduler can pick them up again, while
            // other runs end as FINISH. The monitor gets status "0" here, whereas the callback
            // always writes "2".
            if (act == EpdmUndmTaskActEnum.SCHEDULE) {
                updateStatus(taskId, EpdmUndmTaskRunStatusEnum.WAITING.getCode(), monitorId, "0", e.getMessage(),content,
                        new BigDecimal("1") );
            } else {
                updateStatus(taskId, EpdmUndmTaskRunStatusEnum.FINISH.getCode(), monitorId, "0", e.getMessage(),content,
                        new BigDecimal("1") );
            }

            return false;
        }

    }

    /**
     * For each DataSetOutput, the same request object is refilled with that output's rows, the
     * task number and the model id, and is then merged. Outputs of other types are skipped. Only
     * the most recent failing merge message survives: a later failure overwrites an earlier one,
     * and a later success does not clear it. An empty return means no merge reported an error.
     */
    public static String mergeResult(JobSession session,Map<String, Output> outputs, BizDataModelCUDRequest request,
                                     long model,DynamicObject task){
        String errMessage = "";

        for (Map.Entry<String, Output> entry : outputs.entrySet()) {
            Output out = entry.getValue();
            if (out instanceof DataSetOutput) {
                // The rows and custom parameters are replaced for each output because the request
                // is shared; otherwise rows from earlier outputs would be merged again.
                request.setRows(new ArrayList<>());
                request.setCustomParam(new HashMap<>(2));
                request.getCustomParam().put("task", EpdmUndmTaskEnum.number.getString(task));
                request.setDataModelId(model);
                // Every row is read into the request's list before merge is called, and
                // try-with-resources closes the DataSet once the reading is done.
                try (DataSet dataSet = session.readDataSet(((DataSetOutput) out).getId())) {
                    while (dataSet.hasNext()) {
                        request.getRows().add(dataSet.next());
                    }
                }
                TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.S6, ResManager
                        .loadKDString("数据引擎任务合并","DataEngineTaskHelper_5",
                                "epm-epbs-business", new Object[0]));
                request.setTraceInfo(traceInfo);
                BizDataModelCUDResponse res = BizModelSaveServiceHelper.merge(request);
                if (!res.isSuccess()) {
                    errMessage = res.getMessage();
                }
            }
        }
        return errMessage;
    }

    /**
     * Builds a DAG forest from the job JSON with a JOIN job wrapper, marks the monitor at 0.4, and
     * submits the forest's top node. The lambda receives the session and the named outputs once
     * the job runs.
     */
    public static void submitJob(String json,StorageTypeEnum type,String jsonInfo,BizDataModelCUDRequest request,
                                 long model,DynamicObject task,long monitorId,EpdmUndmTaskActEnum act){
        long taskId=task.getLong("id");
        JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest dagForest= new DAGForest();
        jobWrapper.treePlanting(dagForest,json);
        updateStatus(0L, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(), monitorId, "1",
                "",
                ResManager.loadKDString("构建查询任务完成","DataEngineTaskHelper_6",
                        "epm-epbs-business", new Object[0]),
                new BigDecimal("0.4") );
        // buildConfig rewrites DATA_MODEL outputs to DATASET only for merge, so merge is the only
        // type whose rows are read back here. Other types just need a non-empty output map to
        // count as a success.
        jobWrapper.doSubmit(dagForest.getTop(), (session, outputs) -> {
            String errMessage = "";
            if (null != outputs && !outputs.isEmpty()) {
                if (type == StorageTypeEnum.merge) {
                    // The request is null when the model has no bizext. A merge then fails with a
                    // message rather than writing anything.
                    if (null == request) {
                        errMessage = ResManager.loadKDString("业务模型不存在或者未启用。",
                                "DataEngineTaskHelper_8",
                                "epm-epbs-business", new Object[0]);
                    } else {
                        updateStatus(0L, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(),
                                monitorId, "1","",
                                ResManager.loadKDString("准备合并数据","DataEngineTaskHelper_9",
                                        "epm-epbs-business", new Object[0]),
                            new BigDecimal("0.6") );
                        errMessage=mergeResult(  session,outputs,request,model,task);
                        updateStatus(0L, EpdmUndmTaskRunStatusEnum.RUNNING.getCode(),
                                monitorId, "1","",
                                ResManager.loadKDString("数据合并完成","DataEngineTaskHelper_10",
                                        "epm-epbs-business", new Object[0]),
                            new BigDecimal("0.9") );
                    }
                }
            } else {
                errMessage = ResManager.loadKDString("无效输出","DataEngineTaskHelper_7",
                        "epm-epbs-business", new Object[0]);
            }
            // The monitor ends with status "2" in both cases. Success and failure differ only in
            // the content text and in the err field, which is set to errMessage.
            String content;
            if (StringUtils.isEmpty(errMessage)){
                content= ResManager.loadKDString("任务执行完成","DataEngineTaskHelper_11",
                        "epm-epbs-business", new Object[0]);
            }else{
                content= ResManager.loadKDString("任务执行失败","DataEngineTaskHelper_4",
                        "epm-epbs-business", new Object[0]);
            }

            content=content+jsonInfo;
            if (act == EpdmUndmTaskActEnum.SCHEDULE) {
                updateStatus(taskId, EpdmUndmTaskRunStatusEnum.WAITING.getCode(), monitorId, "2", errMessage,content,
                        new BigDecimal("1") );
            } else {
                updateStatus(taskId, EpdmUndmTaskRunStatusEnum.FINISH.getCode(), monitorId, "2", errMessage,content,
                        new BigDecimal("1") );
            }
        });
    }

    public static Pair<String,AbsDataSource> buildDataSource( DynamicObject modelObject,long model){
        String table;
        if(modelObject.containsProperty(EpdmDatamodelEnum.table.s())) {
            table=EpdmDatamodelEnum.table.getString(modelObject);
        }else {
            table=modelObject.getString("number");
            int pos=table.indexOf("@");
            if (pos>0){
                table=table.substring(0,pos);
            }
        }
        if (StringUtils.isEmpty(table)){
            throw new DataEngineException( ResManager.loadKDString("数据模型关联的数据表不存在，请先执行DDL操作。","DataEngineTaskHelper_12",
                    "epm-epbs-business", new Object[0]));
        }
        DBRoute defDbRoute= EPDMConstant.getDBRoute();
        String linkNumber=EPDMConstant.getDatabaseLink( model);
        String dbRoute=defDbRoute.getRouteKey();
        DynamicObject cfg = EPDMConstant.getLink(linkNumber,true, true);
        AbsDataSource ds = DbQueryUtils.getDataSource( cfg,dbRoute);
        if (null==ds){
            throw new DataEngineException(String.format(ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。",
                    "DataEngineTaskHelper_13",
                    "epm-epbs-business", new Object[0]),cfg.get("name"),cfg.get("number")));
        }
        return new Pair<>(table,ds);
    }

    /**
     * Builds a parameterised WHERE clause and a readable copy of it in parallel. QFilterUtil fills
     * params with the bind values in placeholder order. When there are several filters, each
     * readable part is wrapped in parentheses and the parts are joined by " AND ". The only caller
     * passes a non-empty list, so the clause always has at least one condition.
     */
    public static void deleteDataWithoutReqForFilter(CUDWrapper cudWrapper,List<QFilter> filters,AbsDataSource ds,
                                                     String table,StringBuilder showCondition){
        List<Object> params=new ArrayList<>(8);
        StringBuilder condition=new StringBuilder();
        int size=filters.size();
        for (QFilter filter : filters){
            if (condition.length()==0){
                if (size>1){
                    showCondition.append("(").append(filter.toString()).append(")");
                    condition.append("WHERE (").append(QFilterUtil.toString(true, filter, params,
                            null)).append(")");
                }else{
                    showCondition.append(filter.toString());
                    condition.append("WHERE ").append(QFilterUtil.toString(true, filter, params,
                            null));
                }

            }else{
                showCondition.append(" AND ").append("(").append(filter.toString()).append(")");
                condition.append(" AND ").append(QFilterUtil.toString(true, filter, params, null));
            }
        }
        cudWrapper.delete(ds, table, new EpdmWhere( condition.toString(),params.toArray(new Object[0])));
    }

    /**
     * Reads the table's columns and deletes the rows in two separate TXUtils.requiresNew blocks. A
     * fullTable run removes every row through the always-true clause "WHERE 1=1". showCondition
     * stays empty for fullTable and merge and is filled only when variable filters are used.
     */
    public static StringBuilder deleteDataWithoutReq(DynamicObject modelObject,long model,
                                                     StorageTypeEnum type,DynamicObject task){
        Pair<String,AbsDataSource> pair= buildDataSource(  modelObject, model);
        String table=pair.p1;
        AbsDataSource ds=pair.p2;
        CUDWrapper cudWrapper = CUDWrapper.factory(ds);
        // The columns decide which task variables can become SQL filters, because buildFilter
        // keeps only names found among them.
        List<String> columns =  TXUtils.requiresNewFunc(tx -> DbMetaDataUtils.columnList(ds, table) );
        StringBuilder showCondition=new StringBuilder();
        TXUtils.requiresNew(tx -> {
            if (type == StorageTypeEnum.fullTable) {
                cudWrapper.delete(ds, table, new EpdmWhere("WHERE 1=1"));
            }else if (type != StorageTypeEnum.merge){
                // Only variables that match an existing column, or that column name plus "1",
                // become filters. If none match, nothing is deleted. A merge deletes nothing.
                List<QFilter> filters = QFilterUtil.toDbQFilters(buildFilter(task, columns), columns, null);
                if (CollectionUtils.isNotEmpty(filters)){
                    deleteDataWithoutReqForFilter(cudWrapper,filters,ds,table,showCondition);
                }
            }
        });
        return showCondition;
    }

    /**
     * Renders the request's filters for the monitor text. One filter such as "x = 1" appears as
     * is; two appear as "(x = 1) AND (y in ...)"; an empty list gives an empty string.
     */
    public static StringBuilder deleteDataWithReqForShowCondition( BizDataModelCUDRequest request){
        StringBuilder showCondition=new StringBuilder();
        int size =request.getFilters().size();
        for (QFilter filter : request.getFilters()){
            if (showCondition.length()==0){
                if (size>1){
                    showCondition.append("(").append(filter.toString()).append(")");
                }else{
                    showCondition.append(filter.toString());
                }
            }else{
                showCondition.append(" AND ").append("(").append(filter.toString()).append(")");
            }
        }
        return showCondition;
    }

    /**
     * The filter list is reset first, so truncate and merge runs show an empty condition. Relation
     * models delete through BizModelSaveServiceHelper inside TXUtils.requiresNew. buildFilter gets
     * null columns here, so every task variable becomes a filter.
     */
    public static StringBuilder deleteDataWithReq(BizDataModelCUDRequest request,StorageTypeEnum type,DynamicObject task){
        request.setFilters(new ArrayList<>(8));
        if (request.getBizModel().isRelationModel() && type != StorageTypeEnum.merge) {
            if (type == StorageTypeEnum.fullTable) {
                // "fid > 0" matches all rows, which lets a full-table run on a relation model go
                // through the same delete call as a filtered run.
                request.getFilters().add(new QFilter("fid", ">", 0L));
            } else {
                List<QFilter> filters = buildFilter(task, null);
                request.setFilters(filters);
            }
            TXUtils.requiresNew(tx -> BizModelSaveServiceHelper.delete(request));
        } else {
            // A non-relation model is truncated on a full-table run. Merge (on any model) deletes
            // nothing because rows are merged in later. Other types delete by the task's variable
            // filters, outside a separate transaction.
            if (type == StorageTypeEnum.fullTable) {
                MDDSaveServiceHelper.truncate(request);
            }else if (type!=StorageTypeEnum.merge){
                List<QFilter> filters = buildFilter(task, null);
                request.setFilters(filters);
                BizModelSaveServiceHelper.delete(request);
            }
        }
        return deleteDataWithReqForShowCondition(request);
    }

    /**
     * Looks the model up in the data-model form, including its bizext field, and falls back to
     * "epdm_dm", which has no bizext, so that fallback always yields a null request. The bizext is
     * split on commas and needs at least three parts: "11,x,22" builds a request from 11 and 22,
     * and the middle part is not used. A model missing from both forms raises an exception.
     */
    public static Pair<BizDataModelCUDRequest,DynamicObject> buildRequest(long model){
        QFilter qFilter=new QFilter("id","=", model);
        DynamicObject modelObject = QueryServiceHelper.queryOne( EpdmDatamodelEnum.getFormId(),
                "id,number,type,table,bizext", new QFilter[]{qFilter});
        if (null==modelObject){
            modelObject = QueryServiceHelper.queryOne(  "epdm_dm",
                    "id,number,type", new QFilter[]{qFilter});
        }

        if (null == modelObject) {
            throw new DataEngineException( String.format(ResManager.loadKDString("不存在ID为“%1$s”的数据模型。",
                    "DataEngineTaskHelper_14",
                    "epm-epbs-business", new Object[0]),model));
        }
        BizDataModelCUDRequest request;
        if (modelObject.containsProperty(EpdmDatamodelEnum.bizext.s())) {
            String bizExt = modelObject.getString(EpdmDatamodelEnum.bizext.s());
            if (StringUtils.isNotEmpty(bizExt)) {
                String[] arr = bizExt.split(",");
                request = new BizDataModelCUDRequest(D.l(arr[0]), D.l(arr[2]));
            } else {
                request = null;
            }
        } else {
            request = null;
        }
        return new Pair<>(request,modelObject);
    }

    /**
     * Sends the config and variable config to the remote conversion and parses the returned
     * "outputs" array. Each DATA_MODEL output that has params overwrites model, so the last one
     * wins. A missing array or a model id below 1 raises an exception. For merge, every DATA_MODEL
     * output is renamed DATASET so the job returns rows to mergeResult instead of writing them.
     * Other types return the service's JSON unchanged.
     */
    public static Pair<String, Long> buildConfig(String cfgJson, StorageTypeEnum type, String varCfg) {
        EPDMDataResponse<String> response =
                (EPDMDataResponse<String>) DispatchServiceHelper.invokeBizService(cloudId, appId,
                        serviceName, "unionModelConvert", new Object[]{cfgJson,varCfg});
        if (!response.isSuccess()) {
            throw new DataEngineException(response.getMessage());
        }
        String json = response.getData();
        JSONObject jsonObject = JSON.parseObject(json);
        JSONArray outputArray = jsonObject.getJSONArray("outputs");
        if (null != outputArray && !outputArray.isEmpty()) {
            long model = 0L;
            int outputCount = outputArray.size();
            for (int i = 0; i < outputCount; i++) {
                JSONObject object = outputArray.getJSONObject(i);
                if ("DATA_MODEL".equalsIgnoreCase(object.getString("type"))) {
                    JSONObject params = object.getJSONObject("params");
                    if (null != params) {
                        model = D.l(params.getString("model"));
                    }
                }
            }
            if (model < 1L) {
                throw new DataEngineException("Empty DataModel error.");
            }
            if (type==StorageTypeEnum.merge){
                for (int i = 0; i < outputCount; i++) {
                    JSONObject object = outputArray.getJSONObject(i);
                    if ("DATA_MODEL".equalsIgnoreCase(object.getString("type"))) {
                        object.put("type", "DATASET");
                    }
                }
                json=jsonObject.toJSONString();
            }
            return new Pair<>(json, model);
        } else {
            throw new DataEngineException("Empty outputs error.");
        }
    }

    /**
     * The task is loaded before the TXUtils.requiresNew block. Inside that block, the task is set
     * to RUNNING and the monitor row is saved with the caller's id, status "1" and percent 0.1.
     * Later updateStatus calls load that row by id, so it must exist first.
     */
    public static DynamicObject startTask(long taskId,long monitorId){
        DynamicObject task= BusinessDataServiceHelper.loadSingle(taskId, EpdmUndmTaskEnum.getFormId());
        TXUtils.requiresNew(tx -> {
            updateTaskRunStatus(taskId, EpdmUndmTaskRunStatusEnum.RUNNING.getCode());
            DynamicObject dy= BusinessDataServiceHelper.newDynamicObject(EpdmUndmTkMonitorEnum.getFormId());
            dy.set(EpdmUndmTkMonitorEnum.id.s(),monitorId);
            dy.set(EpdmUndmTkMonitorEnum.task_id.s(),taskId);
            dy.set(EpdmUndmTkMonitorEnum.number.s(), ID.genStringId());
            dy.set(EpdmUndmTkMonitorEnum.runstatus.s(),"1");
            dy.set(EpdmUndmTkMonitorEnum.percent.s(),new BigDecimal("0.1"));
            dy.set(EpdmUndmTkMonitorEnum.content.s(),
                    ResManager.loadKDString("任务启动成功","DataEngineTaskHelper_15",
                            "epm-epbs-business", new Object[0]));
            DynamicObject[] dys = new DynamicObject[1];
            dys[0] = dy;
            SaveServiceHelper.save(dys);
        });
        return task;
    }

    /**
     * A task id or monitor id of 0 skips that part. Each call replaces err, so running steps pass
     * "" and clear the field, and it appends content on a new line after the existing text. A null
     * percent keeps the previous value. Any exception is logged and swallowed, so a status write
     * never stops the task.
     */
    public static void updateStatus(long taskId,String taskStatus,long monitorId,String monitorStatus,
                             String errMessage,String content,BigDecimal percent) {
        try {
            if (taskId>0){
                updateTaskRunStatus(taskId, taskStatus);
            }
            if (monitorId>0){
                DynamicObject monitor = BusinessDataServiceHelper.loadSingle( monitorId,EpdmUndmTkMonitorEnum.getFormId());
                monitor.set(EpdmUndmTkMonitorEnum.runstatus.s(),monitorStatus);
                monitor.set(EpdmUndmTkMonitorEnum.err.s(), errMessage);
                if (null!=percent) {
                    monitor.set(EpdmUndmTkMonitorEnum.percent.s(), percent);
                }
                monitor.set(EpdmUndmTkMonitorEnum.content.s(),
                        EpdmUndmTkMonitorEnum.content.getString(monitor)+"\r\n"+content);
                SaveServiceHelper.update(monitor);
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
        }
    }

    /**
     * A task id that loads no row is ignored without an error.
     */
    public static void updateTaskRunStatus(long taskId,String runStatus) {
        DynamicObject taskDy = BusinessDataServiceHelper.loadSingle( taskId,EpdmUndmTaskEnum.getFormId());
        if(null!=taskDy){
            taskDy.set(EpdmUndmTaskEnum.runstatus.s(), runStatus);
            SaveServiceHelper.save(new DynamicObject[]{taskDy});
        }
    }

    /**
     * Sets only the dependency status. startTaskJob passes "0" after the last allowed attempt
     * fails, and a missing task is ignored.
     */
    public static void updateTaskDepStatus(long taskId,String depStatus) {
        DynamicObject taskDy = BusinessDataServiceHelper.loadSingle( taskId,EpdmUndmTaskEnum.getFormId());
        if(null!=taskDy){
            taskDy.set(EpdmUndmTaskEnum.depstatus.s(), depStatus);
            SaveServiceHelper.save(new DynamicObject[]{taskDy});
        }
    }

    /**
     * Deletes monitor rows created more than 100 days ago. 100 × 24 × 60 × 60 × 1000 =
     * 8,640,000,000 ms, which exceeds the int range, so the 100L literal keeps the product in long
     * arithmetic.
     */
    public static void delMonitor(){
        QFilter filter = new QFilter(EpdmUndmTkMonitorEnum.createtime.s(),"<",
                new Date(System.currentTimeMillis()-100L*24*60*60*1000));
        DeleteServiceHelper.delete( EpdmUndmTkMonitorEnum.getFormId(), new QFilter[]{filter});
    }

    /**
     * Checks month, week, day, hour and minute in that order and returns false at the first field
     * that does not match. All five must match for a run.
     */
    public static boolean needRun(DynamicObject dy,String month,String week,String day,String hour,String minute){
        String val = dy.getString(EpdmUndmTaskEnum.month.s());
        if (notEqual(val,month)){
            return false;
        }
        val = dy.getString(EpdmUndmTaskEnum.week.s());
        if (notEqual(val,week)){
            return false;
        }
        val = dy.getString(EpdmUndmTaskEnum.day.s());
        if (notEqual(val,day)){
            return false;
        }
        val = dy.getString(EpdmUndmTaskEnum.hour.s());
        if (notEqual(val,hour)){
            return false;
        }
        val = dy.getString(EpdmUndmTaskEnum.minute.s());
        if (notEqual(val,minute)){
            return false;
        }
        return true;
    }

    /**
     * Returns true when the field value does not accept time. With the step form "5/15", minute
     * "35" matches because 35 ≥ 5 and (35 − 5) % 15 = 0, while minute "3" falls through to the
     * final check and fails. A comma list such as "1,15" matches when an item equals time after
     * trimming. Otherwise only "*", "?" or an exact string match succeeds, and a null field never
     * matches.
     */
    private static boolean notEqual(String val,String time){
        if(val!=null){
            int pos = val.indexOf("/");
            if(pos>=0){
                String step=val.substring(pos+1);
                // "x/n" fires at x, x+n, x+2n...; "*/n" and "/n" start at 0.
                String startText=val.substring(0,pos).trim();
                int start=startText.isEmpty()||"*".equals(startText)?0:Integer.parseInt(startText);
                int current=Integer.parseInt(time);
                if (current>=start&&(current-start)%Integer.parseInt(step)==0){
                    return false;
                }
            } else if(val.contains(",")){
                String[] arr=val.split(",");
                for (String v:arr){
                    if (time.equals(v.trim())){
                        return false;
                    }
                }
            }
        }
        // The final check also covers step or list values that did not match. Such a value is
        // never "*", "?" or equal to time, so the result is a mismatch.
        return !"*".equals(val)&&!"?".equals(val)&&!time.equals(val);
    }

    /**
     * Asks the remote service for the variable environment of the task's linked model and turns
     * each variable into a filter. A failed or empty response gives an empty list and no
     * exception. Without columns, each variable is filtered under its own name. With columns, the
     * exact name is preferred over the name plus "1", and a variable matching neither is dropped.
     */
    public static List<QFilter> buildFilter(DynamicObject task, List<String> cols) {
        EPDMDataResponse<Map<String,FuncEnv>> response =
                (EPDMDataResponse<Map<String,FuncEnv>>) DispatchServiceHelper.invokeBizService(cloudId, appId,
                        serviceName, "getFuncEnv", new Object[]{String.valueOf(EpdmUndmTaskEnum.linkmodelid.getLong(task))});
        List<QFilter> filters=new ArrayList<>(8);
        if(response.isSuccess()&&null!=response.getData()&&!response.getData().isEmpty()){
            response.getData().forEach((k,v)->{
                String fallbackKey = k+"1";
                // List values become an "in" filter over a set, so duplicate values collapse after
                // conversion by the variable's type.
                if (v.getValue() instanceof List) {
                    List<Object> value= (List<Object>)v.getValue();
                    Set<Object> valueSet = new HashSet<>(8);
                    for(Object obj:value){
                        valueSet.add(DataSetRowUtil.convertValue(v.getType(),obj));
                    }
                    if (CollectionUtils.isNotEmpty(cols)){
                        if (QFilterUtil.contains(cols,k)){
                            filters.add(new QFilter(k, "in", valueSet));
                        }else if(QFilterUtil.contains(cols,fallbackKey)){
                            filters.add(new QFilter(fallbackKey, "in", valueSet));
                        }
                    }else{
                        filters.add(new QFilter(k, "in", valueSet));
                    }
                }else{
                    // Single values are compared with "=" as returned, without the type conversion
                    // that list values get.
                    if (CollectionUtils.isNotEmpty(cols)) {
                        if (QFilterUtil.contains(cols,k)) {
                            filters.add(new QFilter(k, "=", v.getValue()));
                        } else if (QFilterUtil.contains(cols, fallbackKey)) {
                            filters.add(new QFilter(fallbackKey, "=", v.getValue()));
                        }
                    }else{
                        filters.add(new QFilter(k, "=", v.getValue()));
                    }
                }
            });
        }
        return filters;
    }

}
