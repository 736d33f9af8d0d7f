/*
 * Runs JOIN-type AlgoX jobs built from a request's JSON and serves their results. Both entry
 * points turn the JSON into a DAG forest, pass the request's function environments as an array and
 * submit from the forest's top. submitJob runs the job without reading its output. queryWithJson
 * keeps the first data-set output as a reader in a session-keyed cache, then returns it whole for
 * streaming or one page at a time, reusing the cached reader on later calls with the same session.
 */
package kd.epm.epbs.business.mservice.helper;

import com.google.common.cache.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;

public class UnionQueryServiceHelper {
    private static final Log log = LogFactory.getLog(UnionQueryServiceHelper.class);

    /**
     * No output callback is passed, so nothing the job produces is read here; only the elapsed
     * time is logged.
     */
    public static void submitJob(BizUnionJsonRequest request){
        long t = System.currentTimeMillis();
        JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
        DAGForest dagForest = new DAGForest();
        jobWrapper.treePlanting(dagForest, request.getJson());
        FuncEnv[] funcEnvs = null;
        if(null != request.getEnvs()){
            funcEnvs = request.getEnvs().toArray(new FuncEnv[0]);
        }
        jobWrapper.submit(dagForest.getTop(),null,funcEnvs);
        log.info("==================AlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
    }

    public static BizResultDataSet queryWithJson(Cache<String, BizModelQueryResultReader> sessionCache, BizUnionJsonRequest request, boolean isStream) {
        try {
            // A cache hit skips building and running the job entirely.
            BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());
            // Filled only by the job callback, so on a cache hit it stays empty and the row meta
            // must come from the request.
            List<RowMeta> outRowMetas = new ArrayList<>(4);
            if (null == reader) {
                long t = System.currentTimeMillis();
                JobWrapper jobWrapper = JobWrapperFactory.factory(JobTypeEnum.JOIN);
                DAGForest dagForest = new DAGForest();
                jobWrapper.treePlanting(dagForest, request.getJson());
                FuncEnv[] funcEnvs = null;
                if(null != request.getEnvs()){
                    funcEnvs = request.getEnvs().toArray(new FuncEnv[0]);
                }
                // The callback takes the first DataSetOutput it meets, records its row meta and
                // caches a reader over its data; the break ignores any further data-set outputs.
                jobWrapper.submit(dagForest.getTop(), (session, outputs) -> {
                    for (Map.Entry<String, Output> entry : outputs.entrySet()) {
                        Output out = entry.getValue();
                        if(out instanceof DataSetOutput){
                            outRowMetas.add(out.getRowMeta());
                            DataSet rows = session.readDataSet(((DataSetOutput) out).getId());
                            sessionCache.put(request.getSession(), new BizModelQueryResultReader(rows));
                            break;
                        }
                    }
                },funcEnvs);
                log.info("==================AlgoX use time [" + (System.currentTimeMillis() - t) + "]====================");
               // Reading the cache again is how the callback's result reaches this method; a job
               // that produced no DataSetOutput leaves it empty and ends in DBQ_1002.
               reader = sessionCache.getIfPresent(request.getSession());
                if (null == reader) {
                    throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, "Run AlgoX Job Error.");
                }
            }
            RowMeta rowMeta = request.buildRowMeta();
            // The request's own row meta wins; the job's output meta is only a fallback.
            if(null == rowMeta && !outRowMetas.isEmpty()){
                rowMeta = outRowMetas.get(0);
            }
            if (null != reader.getDataSet()) {
                if (isStream) {
                    return new BizResultDataSet(reader.getDataSet(), null);
                } else {
                    // The pager data set is built only when the reader has none yet, and the page
                    // read below relies on it being present afterwards.
                    if (null == reader.getPagerDataSet()) {
                        MDDQueryServiceHelper.buildPDSFromDateSet(reader, rowMeta,request);
                    }
                    if(request.isCountOnly()){
                        // Count-only requests get an empty row list that still carries the row
                        // meta.
                        return new BizResultDataSet(new ArrayList<>(1), rowMeta);
                    }
                    return new BizResultDataSet(reader.getPagerDataSet().getDataByPage(request.getPager().getCurrPage(),request.getPager().getPageSize()), rowMeta);
                }
            } else {
                return new BizResultDataSet(new ArrayList<>(), rowMeta);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,e.getMessage(),e);
        }
    }
}
