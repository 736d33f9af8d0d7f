/*
 * Filters and describes OLAP log entries by transaction type, building on the common log list
 * function. getTransactionLogTypes supplies a JSON map from transaction tag to an object whose
 * "metaEntities" array lists form ids. getOperateType looks up the tag for a form id.
 * buildOperateType turns the requested tag into Elasticsearch formId terms for history queries,
 * and getOpTypeDesc uses the tag to fall back to a description. Operation targets are first
 * described from a fixed multilingual map, then by the parent.
 */
package kd.epm.epbs.business.log.bcm;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.epm.epbs.business.log.CommonOlapLogListFunction;
import kd.epm.epbs.business.log.audit.AuditLogQueryParam;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.StringUtils;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class  BcmOlapLogListFunction extends CommonOlapLogListFunction{
    /**
     * Callers read each value as a JSONObject holding a "metaEntities" array of form ids, keyed by
     * transaction tag. None here; subclasses give theirs.
     */
    public JSONObject getTransactionLogTypes(){
        return new JSONObject();
    }

    /**
     * Returns the first tag, in the JSON object's iteration order, whose metaEntities contains the
     * form id; with the empty default map, or when no tag matches, the result is null.
     */
    public String getOperateType(String formId) {
        Set<Map.Entry<String, Object>> entries = getTransactionLogTypes().entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if(((JSONObject)entry.getValue()).getJSONArray("metaEntities").contains(formId)){
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void buildOperateType(BoolQueryBuilder conditionBuilder, AuditLogQueryParam queryParam) {
        // Only history queries are filtered by transaction tag; all other queries keep the
        // parent's operate-type filter.
        if(!queryParam.isHistory()){
            super.buildOperateType(conditionBuilder,queryParam);
        }else {
            JSONObject transactionLogTypes = getTransactionLogTypes();
            // With no tag requested, no formId condition is added, so every entry passes this
            // step.
            if (StringUtils.isNotEmpty(queryParam.getTransactionTag())) {
                JSONObject transactionType = (JSONObject) transactionLogTypes.get(queryParam.getTransactionTag());
                // A tag missing from the map gets a terms query over an empty list, and that query
                // matches no document.
                if (null == transactionType) {
                    // 没有交易类型时，返回的是一个空结果。
                    conditionBuilder.must(QueryBuilders.termsQuery("formId", Lists.newArrayList()));
                } else if (!CollectionUtils.isEmpty(transactionType.getJSONArray("metaEntities"))) {
                    // A tag with configured entities limits the results to exactly those form ids.
                    conditionBuilder.must(QueryBuilders.termsQuery("formId", transactionType.getJSONArray("metaEntities")));
                } else {
                    // 该交易类型未配置实体时，排除其他交易类型的实体。
                    List<String> antiEntities = new ArrayList<>(10);
                    // Tags are compared ignoring case. For example, with A{f1}, B{f2} and C{} and
                    // tag C, antiEntities becomes [f1, f2] and both form ids are excluded.
                    transactionLogTypes.entrySet().stream().filter(x -> !queryParam.getTransactionTag().equalsIgnoreCase(x.getKey()))
                            .forEach(x -> {
                                for (Object o : ((JSONObject) x.getValue()).getJSONArray("metaEntities")) {
                                    antiEntities.add(o.toString());
                                }
                            });
                    conditionBuilder.mustNot(QueryBuilders.termsQuery("formId", antiEntities));
                }
            }
        }
    }

    @Override
    public String getOpTypeDesc(String optype,String formId){
        String desc = super.getOpTypeDesc(optype, formId);
        // The tag lookup runs only when the parent finds no description and a form id is given;
        // when the form id has no tag, or its tag has no entry, the "biz_rule" description is
        // used.
        if(kd.bos.util.StringUtils.isEmpty(desc)&& kd.bos.util.StringUtils.isNotEmpty(formId)){
            desc = (String) getOpTypeList().getOrDefault(getOperateType(formId),getOpTypeList().get("biz_rule"));
        }
        return desc;
    }

    /**
     * 自定义交易目标映射
     */
    private static Map<String, MultiLangEnumBridge> CustomOpTargetMap = new HashMap<String, MultiLangEnumBridge>(){
        {
            // getOpTargetDesc matches these keys by exact string; each bridge holds default text,
            // a resource key and a project used to load the localized text.
            put("custoc_epm",new MultiLangEnumBridge("EPM客户端", "BcmOlapLogListFunction_1","epm-epbs-business"));
            put("bcm_exchangesysimport-bd_exrate_tree",new MultiLangEnumBridge("汇率管理", "BcmOlapLogListFunction_2","epm-epbs-business"));
        }
    };
    @Override
    public String getOpTargetDesc(String optarget){
        // An empty target, or one that is not in the custom map, is passed on to the parent
        // unchanged.
        if(StringUtils.isNotEmpty(optarget)){
            MultiLangEnumBridge bridge = CustomOpTargetMap.get(optarget);
            if(null != bridge){
                return bridge.loadKDString();
            }
        }
        return super.getOpTargetDesc(optarget);
    }
}
