package kd.epm.epbs.business.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.helper.RDSSaveServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Saves of business-model data: cube saves, and relational-model saves of rows (replace by key, delete
 * rows that carry only their key) or of a rule (set the row's fields on every stored row of the scope).
 */
public final class RdServiceFactory {

    private static final Log log = LogFactory.getLog(RdServiceFactory.class);

    private RdServiceFactory() {
    }

    public static void olapSave(OlapSaveParameter p) {
        OlapServiceHelper.saveData(p.getCube(), p.getModelId(), p.getInfo(), p.getCellSet(),
                p.isMonitorDataStatus(), p.isHandleCurrency(), p.getTraceInfo());
    }

    public static IRdSaveService getSaveService(RdSaveComInfo info, boolean isRule) {
        return isRule ? RdServiceFactory::saveRule : RdServiceFactory::saveRows;
    }

    private static RdResultSave saveRows(RdSaveComInfo info) {
        try {
            List<RdRow> keep = new ArrayList<>();
            List<RdRow> all = info.getRdRows() == null ? Collections.emptyList() : info.getRdRows();
            for (RdRow r : all) {
                if (!r.isOnlyPk()) {
                    keep.add(r);
                }
            }
            BizDataModelCUDRequest delete = request(info, all);
            BizDataModelCUDRequest insert = request(info, keep);
            TXUtils.requiresNew(tx -> {
                try {
                    if (!delete.getRows().isEmpty()) {
                        RDSSaveServiceHelper.delete(delete);
                    }
                    if (!insert.getRows().isEmpty()) {
                        RDSSaveServiceHelper.insert(insert);
                    }
                } catch (java.sql.SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            });
            return new RdResultSave(true, null, all.size());
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return new RdResultSave(false, e.getMessage(), 0);
        }
    }

    private static RdResultSave saveRule(RdSaveComInfo info) {
        try {
            BizDataModelCUDRequest update = request(info, info.getRdRows());
            if (info.getCustomFilter() != null) {
                update.setFilters(new ArrayList<>(Collections.singletonList(info.getCustomFilter().toQFilter(true))));
            }
            return new RdResultSave(true, null, RDSSaveServiceHelper.update(update));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new RdResultSave(false, e.getMessage(), 0);
        }
    }

    /** A request on the info's business model (given by id or number) holding the rows, typed by their values. */
    private static BizDataModelCUDRequest request(RdSaveComInfo info, List<RdRow> rows) {
        Object biz = info.getBizModel();
        BizModelBean bean = biz instanceof Number
                ? EpbsModelCacheHelper.get(info.getModelId()).getBizModelById(((Number) biz).longValue())
                : EpbsModelCacheHelper.get(info.getModelId()).getBizModelByNum(String.valueOf(biz));
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(info.getModelId(), bean == null ? 0L : bean.getId());
        for (RdRow r : rows) {
            Field[] fields = new Field[r.getValues().size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(r.getMetaData().getColumnName(i), typeOf(r.getValue(i)));
            }
            request.add(new RowMeta(fields), r.getValues().toArray());
        }
        return request;
    }

    private static DataType typeOf(Object v) {
        if (v instanceof Long || v instanceof Integer) {
            return DataType.LongType;
        }
        if (v instanceof BigDecimal || v instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }
}
