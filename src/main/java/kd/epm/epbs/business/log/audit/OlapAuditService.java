/*
 * A stateless singleton with two jobs. enhanceCommandWithAuditReal gathers the model, cube,
 * current user, trace, time, form and the current operation type and target into one JSON text and
 * stores it on each command. search turns a page number into an offset for searchFrom. searchFrom
 * builds a bool query from the query parameter, runs it on the account's current or history index,
 * and turns each hit into an AuditLogBill with descriptions from the parameter's list function.
 */
package kd.epm.epbs.business.log.audit;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.trace.OlapOpInfo;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.bean.Page;
import kd.epm.epbs.common.elasticsearch.ElasticSearchService;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.StringUtils;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;

/**
 * Audit of cube commands: attaches who, where and what to the commands, and searches the audit logs the
 * search server holds (current logs, and the old version's logs apart).
 */
public class OlapAuditService {

    /** The ext property of a command that carries its audit information. */
    public static final String AUDIT_KEY = "audit";
    public static final String INDEX = "epm_olap_auditlog";
    public static final String HISTORY_INDEX = "epm_olap_auditlog_his";

    private static final OlapAuditService INSTANCE = new OlapAuditService();

    public static OlapAuditService getInstance() {
        return INSTANCE;
    }

    /** The audit log index of the current account. */
    public static String indexName(boolean history) {
        // The account id prefixes the index, so each account has its own; for example, account
        // "100" reads "100_epm_olap_auditlog".
        return RequestContext.get().getAccountId() + "_" + (history ? HISTORY_INDEX : INDEX);
    }

    /** Puts the audit information (JSON) into each command's ext properties under "audit". */
    public void enhanceCommandWithAuditReal(OlapAuditContext auditContext) {
        RequestContext rc = RequestContext.get();
        Map<String, Object> audit = new LinkedHashMap<>();
        audit.put("modelId", auditContext.getModelId());
        audit.put("cube", auditContext.getCubeNumber());
        audit.put("userId", rc.getCurrUserId());
        audit.put("userName", rc.getUserName());
        audit.put("traceId", rc.getTraceId());
        // Formatted with the same DateTimeUtils.format that searchFrom uses for its time range
        // bounds.
        audit.put("opTime", DateTimeUtils.format(TimeServiceHelper.now()));
        OperationContext op = OperationContext.get();
        // Without an operation context, the formId entry is left out.
        if (op != null) {
            audit.put("formId", op.getFormId());
        }
        OlapOpInfo opInfo = OlapTraceServiceHelper.getOlapOpInfo();
        if (opInfo != null) {
            // A missing type or target is put as null, while a missing OlapOpInfo leaves both
            // entries out.
            audit.put("opType", opInfo.getOpType() == null ? null : opInfo.getOpType().getCode());
            audit.put("opTarget", opInfo.getOpTarget() == null ? null : opInfo.getOpTarget().getCode());
        }
        // Serialized once, so every command receives the same text.
        String text = JSON.toJSONString(audit);
        for (CommandInfo cmd : auditContext.getCommandInfos()) {
            // Commands without ext properties get a new map, and an existing "audit" entry is
            // replaced.
            if (cmd.getExtProperties() == null) {
                cmd.setExtProperties(new LinkedHashMap<>());
            }
            cmd.getExtProperties().put(AUDIT_KEY, text);
        }
    }

    /** One page (from 1) of the model's audit logs matching the query, newest first. */
    public Page<AuditLogBill> search(Long modelId, AuditLogQueryParam queryParam, Integer page, Integer pageSize,
                                     boolean history) {
        // Page numbers start at 1: page 3 with pageSize 20 starts at offset 40. The long cast
        // keeps the product from overflowing int.
        Page<AuditLogBill> result = searchFrom(modelId, queryParam, (long) (page - 1) * pageSize, pageSize, history);
        result.setCurrent(page);
        return result;
    }

    /** At most size audit logs of the model matching the query, from the offset, newest first, and their total. */
    public Page<AuditLogBill> searchFrom(Long modelId, AuditLogQueryParam queryParam, long offset, int size,
                                         boolean history) {
        queryParam.setHistory(history);
        CommonOlapLogListFunction function = queryParam.getListFunction();
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        // Every search is limited to the one model; the other conditions are added only when set.
        query.must(QueryBuilders.termQuery("modelId", modelId));
        if (StringUtils.isNotEmpty(queryParam.getCube())) {
            query.must(QueryBuilders.termQuery("cube", queryParam.getCube()));
        }
        if (StringUtils.isNotEmpty(queryParam.getUserName())) {
            query.must(QueryBuilders.termQuery("userName", queryParam.getUserName()));
        }
        if (queryParam.getStartTime() != null || queryParam.getEndTime() != null) {
            RangeQueryBuilder range = QueryBuilders.rangeQuery("opTime");
            if (queryParam.getStartTime() != null) {
                range.gte(DateTimeUtils.format(queryParam.getStartTime()));
            }
            if (queryParam.getEndTime() != null) {
                range.lte(DateTimeUtils.format(queryParam.getEndTime()));
            }
            query.must(range);
        }
        function.buildOperateType(query, queryParam);
        ElasticSearchService.SearchResult found = ElasticSearchService.getInstance()
                .search(indexName(history), query.toString(), "opTime", (int) offset, size);
        Page<AuditLogBill> result = new Page<>();
        result.setSize(size);
        // The total counts all matching logs, not just this page, so callers can work out the page
        // count.
        result.setTotal(found.getTotal());
        for (Map<String, Object> doc : found.getDocs()) {
            AuditLogBill bill = new AuditLogBill();
            // Read through toString, so the number parses whatever numeric type the hit carries.
            bill.setModelId(doc.get("modelId") == null ? null : Long.valueOf(doc.get("modelId").toString()));
            bill.setCube((String) doc.get("cube"));
            bill.setUserName((String) doc.get("userName"));
            bill.setOpTime((String) doc.get("opTime"));
            bill.setOpType((String) doc.get("opType"));
            bill.setOpTarget((String) doc.get("opTarget"));
            bill.setFormId((String) doc.get("formId"));
            bill.setTraceId(doc.get("traceId") == null ? null : doc.get("traceId").toString());
            bill.setContent((String) doc.get("content"));
            // Descriptions come from the parameter's list function, so an app's subclass can
            // describe its own type and target codes.
            bill.setOpTypeDesc(function.getOpTypeDesc(bill.getOpType(), bill.getFormId()));
            bill.setOpTargetDesc(function.getOpTargetDesc(bill.getOpTarget()));
            result.getRecords().add(bill);
        }
        return result;
    }
}
