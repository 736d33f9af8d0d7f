/*
 * Buffers every written row in memory and saves them all in one upsert to a business data model
 * when the output closes. open() must be called before write() because it creates the list.
 * close() sends the request with a trace entry and throws KDBizException if the save reports
 * failure.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public class RuleDataSetOutput implements CustomizedOutput {

    public static final Log LOG = LogFactory.getLog(RuleDataSetOutput.class);
    private static final long serialVersionUID = 7825211091985852617L;

    private final long modelId;

    private final long bizModelId;

    private final RowMeta rowMeta;

    /**
     * Holds all rows until close() with no batching, so memory grows with the total row count.
     */
    private List<Object[]> rows;

    public RuleDataSetOutput(long modelId, long bizModelId, RowMeta rowMeta) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.rowMeta = rowMeta;
    }

    public void open() {
        this.rows = new ArrayList<>();
    }

    public void write(Object[] objects) {
        // The array reference is stored as given, not copied.
        this.rows.add(objects);
    }

    public void close() {
        BizDataModelCUDRequest bizDataModelCUDRequest =
                new BizDataModelCUDRequest(this.modelId, this.bizModelId);
        // A null or empty list saves nothing and records no trace entry.
        if (CollectionUtils.isNotEmpty(this.rows)) {
            // Each row is added together with this output's row meta so the request can read its
            // fields.
            this.rows.forEach(row -> bizDataModelCUDRequest.add(this.getRowMeta(), row));

            TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.X14,
                    ResManager.loadKDString("规则数据集输出", "RuleDataSetOutput_1", "epm-epbs-business", new Object[0]));
            bizDataModelCUDRequest.setTraceInfo(traceInfo);
            BizDataModelCUDResponse upsert = BizModelSaveServiceHelper.upsert(bizDataModelCUDRequest);
            if (!upsert.isSuccess()) {
                LOG.error("执行保存失败：" + upsert.getMessage());
                throw new KDBizException(upsert.getMessage());
            }
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isSingleParallel() {
        // Reports false, unlike the two other outputs, which report true.
        return false;
    }

}
