/*
 * Saves business-model data. olapSave forwards a cube save to OlapServiceHelper, while
 * getSaveService picks a relational save (row replacement or rule update) as an IRdSaveService
 * lambda. Both relational paths resolve the business model from the info's id or number through
 * the model cache. They build BizDataModelCUDRequests whose column types are guessed from each
 * value, and they run validate before anything is written. Failures on either path are logged and
 * returned as a failed RdResultSave instead of being thrown.
 */
package kd.epm.epbs.business.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.helper.RDSSaveServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.validator.DimensionValidator;
import kd.epm.epbs.business.rules.support.validator.UniqueFieldsValidator;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Saves of business-model data: cube saves, and relational-model saves of rows (replace by key, delete
 * rows that carry only their key) or of a rule (set the row's fields on every stored row of the scope).
 * Either is refused, before it writes, when DimensionValidator or UniqueFieldsValidator refuses it.
 */
public final class RdServiceFactory {

    private static final Log log = LogFactory.getLog(RdServiceFactory.class);

    private RdServiceFactory() {
    }

    /**
     * Every parameter is passed through unchanged, and no validation runs on this path.
     */
    public static void olapSave(OlapSaveParameter p) {
        OlapServiceHelper.saveData(p.getCube(), p.getModelId(), p.getInfo(), p.getCellSet(),
                p.isMonitorDataStatus(), p.isHandleCurrency(), p.getTraceInfo());
    }

    /**
     * info is not read here; the returned lambda receives its info only when saveDataMult is
     * called.
     */
    public static IRdSaveService getSaveService(RdSaveComInfo info, boolean isRule) {
        return isRule ? RdServiceFactory::saveRule : RdServiceFactory::saveRows;
    }

    /**
     * Example: A has pkId 5 and values, B has pkId 7 and only its key, and C has no pkId but has
     * values. Then keep is [A, C] and keys is [5, 7]. The delete request holds A, B and C, the
     * insert request holds A and C, and the count is 3.
     */
    private static RdResultSave saveRows(RdSaveComInfo info) {
        try {
            List<RdRow> keep = new ArrayList<>();
            // A null row list is treated as empty, so nothing is deleted or inserted and the count
            // is 0.
            List<RdRow> all = info.getRdRows() == null ? Collections.emptyList() : info.getRdRows();
            for (RdRow r : all) {
                if (!r.isOnlyPk()) {
                    keep.add(r);
                }
            }
            // rows holds the values as they will be stored, for the uniqueness check. keys
            // collects every pkId, key-only rows included, so that every stored row being replaced
            // or removed is excluded from conflicts.
            List<Map<String, Object>> rows = new ArrayList<>();
            List<Long> keys = new ArrayList<>();
            for (RdRow r : all) {
                if (!r.isOnlyPk()) {
                    rows.add(values(r));
                }
                if (r.getPkId() != null) {
                    keys.add(r.getPkId());
                }
            }
            validate(info, keep, rows, keys.isEmpty() ? null : new EPDMFilter("id", "in", keys));
            // The delete request carries every row and the insert request only the rows with
            // values. As a result, key-only rows are removed and the others are replaced.
            BizDataModelCUDRequest delete = request(info, all);
            BizDataModelCUDRequest insert = request(info, keep);
            // The delete runs before the insert, so it removes only the old versions of the rows
            // the insert then writes. An empty request is skipped rather than sent.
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
            // The count covers every row handled, deletions included.
            return new RdResultSave(true, null, all.size());
        } catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            return new RdResultSave(false, e.getMessage(), 0);
        }
    }

    /**
     * The rule's rows become the update's set values. The custom filter, when present, narrows
     * which stored rows they reach; without one, no filter is added to the request.
     */
    private static RdResultSave saveRule(RdSaveComInfo info) {
        try {
            BizDataModelCUDRequest update = request(info, info.getRdRows());
            if (info.getCustomFilter() != null) {
                update.setFilters(new ArrayList<>(Collections.singletonList(info.getCustomFilter().toQFilter(true))));
            }
            // Validation runs after the request is built but before update is called. It checks
            // the scope's stored rows as they will look, with the custom filter naming the rows
            // being rewritten.
            validate(info, info.getRdRows(), scopeRows(info), info.getCustomFilter());
            // The count is whatever RDSSaveServiceHelper.update returns.
            return new RdResultSave(true, null, RDSSaveServiceHelper.update(update));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new RdResultSave(false, e.getMessage(), 0);
        }
    }

    /**
     * Throws RuleException with the validator's message when a written row names a field or member the
     * business model lacks or holds a badly formed value (DimensionValidator), or a row as it will be stored
     * repeats a unique combination or holds a dynamically calculated member (UniqueFieldsValidator; the
     * stored rows the save rewrites, selected by replaced, are no conflict).
     */
    private static void validate(RdSaveComInfo info, List<RdRow> written, List<Map<String, Object>> stored, EPDMFilter replaced) {
        // Each written row is checked on its own first, so a bad field or member is reported
        // before any uniqueness check runs.
        BizModelBean bean = bizModel(info);
        for (RdRow r : written) {
            DimensionValidator validator = new DimensionValidator(values(r), bean);
            if (!validator.validate()) {
                throw new RuleException(validator.getErrMsg());
            }
        }
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : stored) {
            // Each map becomes a Row whose metadata is built from its own keys and value types, so
            // rows of different shapes can share one list.
            Field[] fields = row.keySet().stream().map(k -> new Field(k, typeOf(row.get(k)))).toArray(Field[]::new);
            rows.add(new PersistedArrayRow(new RowMeta(fields), row.values().toArray()));
        }
        if (!new UniqueFieldsValidator(rows, info.getModelId(), bean, replaced).validate()) {
            // The refusal message is taken from ThreadCache under Validator.Error, not from the
            // validator object.
            throw new RuleException((String) ThreadCache.get("Validator.Error"));
        }
    }

    /** The stored rows of the rule's scope, with the fields the rule's row sets set as it sets them. */
    private static List<Map<String, Object>> scopeRows(RdSaveComInfo info) {
        BizModelBean bean = bizModel(info);
        RdQueryComInfo query = new RdQueryComInfo(info.getModelId(), bean.getId());
        List<String> selects = new ArrayList<>();
        // Every dimension of the business model is selected by its number, so each scope row
        // carries all dimension fields.
        for (IBizModelDim dim : bean.getBizModelDimCollection()) {
            selects.add(dim.getNumber());
        }
        query.setSelects(selects);
        query.setCustomFilter(info.getCustomFilter());
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each stored row in the filter's scope is copied, and then every rule row's values are
        // laid over it, a later rule row overriding an earlier one on the same field. Example:
        // stored {entity: E1, account: A1} with rule row {account: A2} gives {entity: E1, account:
        // A2}.
        for (RdRow s : RuleUtil.getAllRdRows(query)) {
            Map<String, Object> row = new LinkedHashMap<>();
            selects.forEach(c -> row.put(c, s.getOriginalValue(c)));
            info.getRdRows().forEach(r -> row.putAll(values(r)));
            rows.add(row);
        }
        return rows;
    }

    /** The row's fields as the validators read them: no key column or column expression, a date as text. */
    private static Map<String, Object> values(RdRow r) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < r.getValues().size(); i++) {
            String column = r.getMetaData().getColumnName(i);
            Object v = r.getValue(i);
            // Key columns id and fid are skipped in any letter case, and CUDWrapper.Expression
            // values are dropped.
            if (!"id".equalsIgnoreCase(column) && !"fid".equalsIgnoreCase(column) && !(v instanceof CUDWrapper.Expression)) {
                // Example: columns [id, entity, bizdate] with values [5, "E1", a Date] give
                // {entity: "E1", bizdate: the date as DateTimeUtils.format text}.
                row.put(column, v instanceof Date ? DateTimeUtils.format((Date) v) : v);
            }
        }
        return row;
    }

    /** The info's business model, given by id or number. */
    private static BizModelBean bizModel(RdSaveComInfo info) {
        Object biz = info.getBizModel();
        // Any Number counts as an id, so Integer 12 looks up id 12L. Anything else is turned to
        // text and looked up as a number. The model cache is fetched on every call, so one save
        // resolves the model several times.
        return biz instanceof Number
                ? EpbsModelCacheHelper.get(info.getModelId()).getBizModelById(((Number) biz).longValue())
                : EpbsModelCacheHelper.get(info.getModelId()).getBizModelByNum(String.valueOf(biz));
    }

    /** A request on the info's business model (given by id or number) holding the rows, typed by their values. */
    private static BizDataModelCUDRequest request(RdSaveComInfo info, List<RdRow> rows) {
        BizModelBean bean = bizModel(info);
        // A business model that does not resolve gives id 0 here instead of a failure.
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(info.getModelId(), bean == null ? 0L : bean.getId());
        for (RdRow r : rows) {
            // Column types come from this row's values alone. A null value is therefore typed as a
            // string, and two rows can type the same column differently. Unlike values, this keeps
            // key columns and expressions.
            Field[] fields = new Field[r.getValues().size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(r.getMetaData().getColumnName(i), typeOf(r.getValue(i)));
            }
            request.add(new RowMeta(fields), r.getValues().toArray());
        }
        return request;
    }

    /**
     * Integer and Long map to LongType. Any other Number (Double, Short, BigDecimal) maps to
     * BigDecimalType, Date to DateType, and anything else, null included, to StringType. The
     * Long/Integer test must come first, or whole numbers would be typed as decimals.
     */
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
