/*
 * Converts a list of filter rows into one QFilter in two passes. buildTokenExpression turns each
 * row into a flat list of tokens. A row adds one left_bracket token per character of its
 * left-brace string, then a filter token holding a QFilter and the row's logic, then one
 * right_bracket token per character of its right-brace string. parseExpression then collapses the
 * innermost bracket pair into a group token, again and again, and parseExpressionWithoutBrackets
 * folds the filters and groups that remain, left to right, with and/or. Row values are converted
 * by data type and condition, and "variable" rows take their values from variableValueMap.
 */
package kd.epm.epbs.business.rules.support;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.rules.models.ConfigRuleF8;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.vo.VirtualInterPeriod;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

public class EmrConfigRuleFilterService {
    public static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EmrConfigRuleFilterService.class);


    /**
     * Returns null when there are no filters; when any step throws, the error is logged and
     * rethrown, so a failed conversion is not mistaken for an empty one.
     */
    public static QFilter convertToQFilter(List<SolutionFilterProps> filters , Map<String, Object> variableValueMap, Long bizModelId){
        try {
            if (filters == null || filters.isEmpty()) {
                return null;
            }
            // Tokens are built for all rows first, so a bracket opened in one row can be closed by
            // a later row.
            List<Map<String, Object>> expressionTokens = buildTokenExpression(filters, variableValueMap, bizModelId);
            return parseExpression(expressionTokens);

        }catch (Exception e){
            logger.error(e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Token maps use "type" (left_bracket, right_bracket or filter), "value" (the row's QFilter)
     * and "logic". Brace strings count only by length, so "((" adds two left_bracket tokens
     * whatever the characters are.
     */
    private static List<Map<String, Object>> buildTokenExpression(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap, long bizModelId) {
        List<Map<String,Object>> tokens = new ArrayList<>(0);
        for (SolutionFilterProps filter : filters) {
            if(filter.getBracesLeft()!=null){
                for(int i= 0;i<filter.getBracesLeft().length();i++){
                    Map<String, Object> token = new HashMap<>(0);
                    token.put("type","left_bracket");
                    tokens.add(token);
                }
            }

            Map<String, Object> filterToken = new HashMap<>(0);
            filterToken.put("type","filter");

            List<String> numbers = Arrays.asList("bigint", "integer", "long", "decimal", "bigdecimal", "double");
            Object obj = filter.getValue();
            // A value that is not a number, or a null value whose toString throws, is caught here
            // and becomes the Integer 0. For example, a "decimal" row with value "abc" filters
            // against 0.
            if (numbers.contains(filter.getDataType())) {
                try {
                    obj = new BigDecimal(obj.toString());
                } catch (Exception e) {
                    logger.error(e);
                    obj = 0;
                }
            }
            // For in/not in, obj is replaced by an array built from the transferF8 result split on
            // newlines. For numeric types, lines that do not parse are dropped, so "1\nx\n3" gives
            // [1, 3]. A null result becomes "", which gives an empty BigDecimal array for numeric
            // types or a one-element array holding "" for other types.
            if (IN_NOT_IN.contains(filter.getCondition())) {
                Object v = transferF8(filter.getValue(), bizModelId);
                String value = Objects.isNull(v) ? "" : v.toString();
                if (numbers.contains(filter.getDataType())) {
                    List<BigDecimal> decimals = new ArrayList<>(0);
                    for (String s : value.split("\n")) {
                        try {
                            BigDecimal d = new BigDecimal(s);
                            decimals.add(d);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    obj = decimals.toArray(new BigDecimal[0]);
                }else {
                    obj = value.split("\n");
                }
            } else if ("datetime".equals(filter.getDataType())){
                // 界面上选择的是yyyy-MM-dd格式，转成当天零点的日期
                LocalDate day = LocalDate.parse(obj.toString(), DateTimeFormatter.ISO_LOCAL_DATE);
                obj = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
            }

            // In this branch the converted obj is not used; the value comes from the period object
            // or from variableValueMap.
            if ("variable".equals(filter.getCondition())) {
                // 筛选条件处理
                if(VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(filter.getFieldNumber()) ){
                    // 期间维度 ,对应规则中的虚拟期间,也是有期间逻辑，所以要转成期间成员
                    VirtualInterPeriod interPeriod = (VirtualInterPeriod)variableValueMap.get(filter.getFieldNumber());
                    // The period object must already be in variableValueMap under the field
                    // number; if absent the call throws, and so does convertToQFilter.
                    filterToken.put("value",interPeriod.getQFilter(filter.getFieldNumber(),filter.getValue()));
                }else {
                    //动态变量,这里会有vyear,vperiod,具体取值,以及其他维度
                    List<String> conditions = new ArrayList<>(0);
                    // The variable name is looked up from the raw filter value, not from the
                    // numerically converted obj.
                    String key = filter.getValue() + "";
                    Object v = variableValueMap.get(key);
                    // v_year and v_period take one value through its string form, while any other
                    // variable must map to a List, whose elements all go into the "in" list.
                    if(Arrays.asList("v_year","v_period").contains(filter.getValue()+"")){
                        // 年、期间变量取单个值
                        if(Objects.nonNull(v)){
                            conditions.add(v+"");
                        }
                    }else {
                        if (variableValueMap.containsKey(key) && v instanceof List) {
                            conditions.addAll((List)v);
                        }
                    }
                    // When no values are found, the token is still added, with no "value" entry.
                    if(CollectionUtils.isNotEmpty(conditions)) {
                        filterToken.put("value", new QFilter(filter.getFieldNumber(), "in", conditions));
                    }
                }

            } else if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                // These two conditions take no operand, so the row value is ignored.
                filterToken.put("value", new QFilter(filter.getFieldNumber(), filter.getCondition(), null));
            }
            else {
                filterToken.put("value", new QFilter(filter.getFieldNumber(), filter.getCondition(), obj));
            }

            // The logic of a row links it to whatever follows it, because
            // parseExpressionWithoutBrackets reads the logic of the nearest filter or group before
            // each operand.
            filterToken.put("logic",filter.getLogic());
            tokens.add(filterToken);

            if(filter.getBracesRight()!=null){
                for(int i= 0;i<filter.getBracesRight().length();i++){
                    Map<String, Object> token = new HashMap<>(0);
                    token.put("type","right_bracket");
                    tokens.add(token);
                }
            }

        }
        return tokens;

    }

    static final List<String> IN_NOT_IN = Arrays.asList("in", "not in");
    /**
     * Serialises the value to JSON and reads it as a ConfigRuleF8 whose own value is JSON for a
     * RuleScopeDim. If either parse yields null, the value is returned unchanged. The model cache
     * is looked up by the modelId in the JSON, but the business model is looked up by the
     * bizModelId argument. For a dimension of type NORMAL, the first filter from
     * RuleUtil.buildFilters supplies the members, and these are returned joined by newlines for
     * buildTokenExpression to split again.
     */
    public static Object transferF8(Object value,long bizModelId){
        ConfigRuleF8 configRuleF8 = JSONUtils.parse(JSONUtils.toString(value), ConfigRuleF8.class);
        if (Objects.isNull(configRuleF8)) {
            return value;
        }
        RuleScopeDim ruleScopeDim = JSONUtils.parse(configRuleF8.getValue(), RuleScopeDim.class);
        if (Objects.isNull(ruleScopeDim)) {
            return value;
        }
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(LongUtil.toLong(configRuleF8.getModelId())).getBizModelById(bizModelId);
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(ruleScopeDim.getFieldNumber());
        if (bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL) {
            List<QFilter> qFilters = RuleUtil.buildFilters(bizModelBean, Collections.singletonList(ruleScopeDim));
            if (CollectionUtils.isEmpty(qFilters)) {
                return value;
            }
            Object result = qFilters.get(0).getValue();
            if (result instanceof Iterable) {
                StringJoiner stringJoiner = new StringJoiner("\n");
                ((Iterable) result).iterator().forEachRemaining(newElement -> {
                    if (newElement == null) {
                        return;
                    }
                    stringJoiner.add(newElement.toString());
                });
                return stringJoiner.toString();
            } else if (result instanceof Object[]) {
                return Arrays.stream((Object[]) result).filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining("\n"));
            }
            return result.toString();
        } else {
            // Dimensions that are not NORMAL return the original value, which is then split on
            // newlines as plain text.
            return value;
        }
    }



    /**
     * Collapses innermost brackets first. Take rows "(A" with logic or, "B)" with logic and, and
     * "C". The tokens ( A B ) C become a group holding A or B, which carries B's logic "and", and
     * the final fold gives group and C.
     */
    private static QFilter parseExpression(List<Map<String, Object>> tokens) {
        if (tokens.isEmpty()) {
            return null;
        }

        // 复制一份，避免修改原列表
        List<Map<String, Object>> currentTokens = new ArrayList<>(tokens);

        // 循环处理所有括号表达式，直到没有括号为止
        while (hasBrackets(currentTokens)) {
            // 找到最内层的括号对
            int[] innerBracketRange = findInnermostBrackets(currentTokens);
            // Null means no right bracket follows a left one, for example a lone ")". The loop
            // stops, and leftover bracket tokens are ignored by the final fold, which only reads
            // filter and group tokens.
            if (innerBracketRange == null) {
                break;
            }

            // 提取括号内的token
            List<Map<String, Object>> innerTokens = currentTokens.subList(innerBracketRange[0] + 1, innerBracketRange[1]);

            // 处理括号内的表达式
            QFilter innerResult = parseExpressionWithoutBrackets(innerTokens);
            // Empty brackets "()" give a null result, which stops the reduction; the remaining
            // brackets are then skipped by the final fold.
            if (innerResult == null) {
                break;
            }

            // 创建一个新的列表，先添加左括号左侧的token
            List<Map<String, Object>> newTokens = new ArrayList<>(0);
            newTokens.addAll(currentTokens.subList(0, innerBracketRange[0]));

            // 创建一个包含括号内处理结果的token
            Map<String, Object> groupToken = new HashMap<>(0);
            groupToken.put("type", "group");
            groupToken.put("value", innerResult);

            // 查找括号内最后一个有效的逻辑操作符
            Map<String, Object> lastElementInGroup = null;
            // The group takes the logic of its last filter or group, because that row's logic is
            // the one that joins the closing bracket to the next operand.
            for (int i = innerTokens.size() - 1; i >= 0; i--) {
                Map<String, Object> element = innerTokens.get(i);
                if ("filter".equals(element.get("type")) || "group".equals(element.get("type"))) {
                    lastElementInGroup = element;
                    break;
                }
            }

            if (lastElementInGroup != null && lastElementInGroup.get("logic") != null) {
                groupToken.put("logic", lastElementInGroup.get("logic"));
            }

            // 添加处理结果
            newTokens.add(groupToken);

            // 添加右括号右侧的token
            newTokens.addAll(currentTokens.subList(innerBracketRange[1] + 1, currentTokens.size()));

            // 更新当前tokens
            currentTokens = newTokens;
        }

        // 处理剩余的没有括号的表达式
        return parseExpressionWithoutBrackets(currentTokens);
    }

    /**
     * Folds strictly left to right, with no precedence of and over or. A(or) B(and) C combines A
     * with B by or, then that result with C by and. A missing logic counts as and. The return
     * values of and/or are not used, so the result is whatever these calls leave in result, which
     * starts as the first operand's own QFilter.
     */
    private static QFilter parseExpressionWithoutBrackets(List<Map<String, Object>> tokens) {
        if (tokens.isEmpty()) {
            return null;
        }

        QFilter result = null;

        // Bracket tokens are skipped. A token without a value whose position is first leaves
        // result null, so the next operand becomes the start.
        for (int i = 0; i < tokens.size(); i++) {
            Map<String, Object> token = tokens.get(i);

            if ("filter".equals(token.get("type"))) {
                QFilter filterValue = (QFilter) token.get("value");

                if (result == null) {
                    result = filterValue;
                } else {
                    // 获取前一个token的逻辑操作符
                    String logic = "and"; // 默认为and

                    // 向前查找最近的有效逻辑
                    for (int j = i - 1; j >= 0; j--) {
                        Map<String, Object> prevToken = tokens.get(j);
                        if ("filter".equals(prevToken.get("type")) || "group".equals(prevToken.get("type"))) {
                            if (prevToken.get("logic") != null) {
                                logic = (String) prevToken.get("logic");
                            }
                            break;
                        }
                    }

                    // 应用逻辑操作符
                    if ("or".equals(logic)) {
                        result.or(filterValue);
                    } else {
                        // 默认为and
                        result.and(filterValue);
                    }
                }
            } else if ("group".equals(token.get("type"))) {
                QFilter groupValue = (QFilter) token.get("value");

                if (result == null) {
                    result = groupValue;
                } else {
                    // 获取前一个token的逻辑操作符
                    String logic = "and"; // 默认为and

                    // 向前查找最近的有效逻辑
                    for (int j = i - 1; j >= 0; j--) {
                        Map<String, Object> prevToken = tokens.get(j);
                        if ("filter".equals(prevToken.get("type")) || "group".equals(prevToken.get("type"))) {
                            if (prevToken.get("logic") != null) {
                                logic = (String) prevToken.get("logic");
                            }
                            break;
                        }
                    }

                    // 应用逻辑操作符
                    if ("or".equals(logic)) {
                        result.or(groupValue);
                    } else {
                        // 默认为and
                        result.and(groupValue);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Used as the loop guard in parseExpression; unmatched brackets keep it true, which is why
     * findInnermostBrackets can return null.
     */
    private static boolean hasBrackets(List<Map<String, Object>> tokens) {
        for (Map<String, Object> token : tokens) {
            if ("left_bracket".equals(token.get("type")) || "right_bracket".equals(token.get("type"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first right bracket together with the last left bracket before it; no bracket
     * can lie between them, so the pair is innermost. For ( ( A ) B ) this returns {1, 3}.
     */
    private static int[] findInnermostBrackets(List<Map<String, Object>> tokens) {
        int lastLeftBracket = -1;
        for (int i = 0; i < tokens.size(); i++) {
            Map<String, Object> token = tokens.get(i);
            if ("left_bracket".equals(token.get("type"))) {
                lastLeftBracket = i;
            } else if ("right_bracket".equals(token.get("type")) && lastLeftBracket != -1) {
                return new int[]{lastLeftBracket, i};
            }
        }
        return null;
    }


}
