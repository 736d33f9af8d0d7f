/*
 * Default list function: a fixed, ordered table of operation type codes and multilingual names
 * serves both the search condition on opType and the descriptions shown with each log.
 * getOpTypeDesc builds the whole list through getOpTypeList, so a subclass that overrides
 * getOpTypeList changes the descriptions too.
 */
package kd.epm.epbs.business.log;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.CollectionUtils;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * How the OLAP log list filters and describes operation types and targets. Apps with their own operation
 * kinds extend it.
 */
public class CommonOlapLogListFunction {

    /**
     * Same name as the opType entry that OlapAuditService writes into the audit information.
     */
    public static final String FIELD_OP_TYPE = "opType";

    /**
     * Insertion-ordered, so getOpTypeList returns the types in the order they are put here.
     */
    private static final Map<String, MultiLangEnumBridge> OP_TYPES = new LinkedHashMap<>();

    static {
        OP_TYPES.put("data_input", new MultiLangEnumBridge("数据录入", "CommonOlapLogListFunction_1", "epm-epbs-business"));
        OP_TYPES.put("data_import", new MultiLangEnumBridge("数据导入", "CommonOlapLogListFunction_2", "epm-epbs-business"));
        OP_TYPES.put("data_clear", new MultiLangEnumBridge("数据清除", "CommonOlapLogListFunction_3", "epm-epbs-business"));
        OP_TYPES.put("data_integration", new MultiLangEnumBridge("数据集成", "CommonOlapLogListFunction_4", "epm-epbs-business"));
        OP_TYPES.put("biz_rule", new MultiLangEnumBridge("业务规则", "CommonOlapLogListFunction_5", "epm-epbs-business"));
    }

    /** Limits the search to the requested operation types, when any are requested. */
    public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
        // A null or empty list adds no clause, so logs of every type match; otherwise a log
        // matches if its type is any of the listed codes.
        if (CollectionUtils.isNotEmpty(queryParam.getOpTypes())) {
            conditionBuilder.must(QueryBuilders.termsQuery(FIELD_OP_TYPE, queryParam.getOpTypes()));
        }
    }

    /** Operation type code to its description. */
    public Map<String, Object> getOpTypeList() {
        Map<String, Object> list = new LinkedHashMap<>();
        // Names are loaded anew on every call rather than cached.
        OP_TYPES.forEach((code, name) -> list.put(code, name.loadKDString()));
        return list;
    }

    /** The description of an operation type; null for an unknown one. */
    public String getOpTypeDesc(String optype, String formId) {
        return optype == null ? null : (String) getOpTypeList().get(optype);
    }

    /** The description of an operation target: the target as logged. */
    public String getOpTargetDesc(String optarget) {
        return optarget == null ? "" : optarget;
    }
}
