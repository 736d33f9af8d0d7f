/*
 * Static helpers the rule engine calls while checking and running rule scripts. They resolve
 * fields, members and dimensions of business models through the model cache
 * (EpbsModelCacheHelper), turn text into typed values and query filters, and page through the rows
 * of relational models. They also hand run data to other steps through ThreadCache and
 * TraceLogCache. The class keeps no state of its own, and every check reports a problem by
 * throwing RuleException with a localized message, so a caller only learns of a failure by
 * catching it.
 */
package kd.epm.epbs.business.rules.support;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.enums.MemberRangeEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.formula.ICustomerFormat;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

/**
 * Helpers of the rule engine.
 */
public class RuleUtil {

    /**
     * Returned by getMeasureKeyDim for every model.
     */
    private static final String MEASURE_KEY_DIM = "Metric";

    /** The innermost cause of an exception. */
    public static Throwable getBottomEx(Throwable e) {
        // Walks down the cause chain; the self-cause test stops at an exception whose cause is
        // itself. For e with cause c and no further cause, c is returned; an exception without a
        // cause returns itself.
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    /** The dimension that holds the measures of a business model. */
    public static String getMeasureKeyDim(BizModelBean bizModelBean) {
        // The model argument is not read, so every model gets the same dimension name.
        return MEASURE_KEY_DIM;
    }

    /** "dim.member" (or "dim@member") split at the first separator into two parts. */
    public static String[] splitStr(String str) {
        int dot = str.indexOf('.');
        int at = str.indexOf('@');
        int i = dot < 0 ? at : (at < 0 ? dot : Math.min(dot, at));
        if (i < 0) {
            // No separator: the whole text is the dimension and the member is empty, so " Account
            // " gives ["Account", ""].
            return new String[]{str.trim(), ""};
        }
        return new String[]{str.substring(0, i).trim(), str.substring(i + 1).trim()};
    }

    /** An ad hoc script rule on a model and business domain. */
    public static Rules createRuleScript(long modelId, long domainId, String script) {
        // Made as an anonymous subclass of Rules that holds the three given values and has its own
        // serialVersionUID.
        return new Rules(modelId, domainId, script) {
            private static final long serialVersionUID = 1L;
        };
    }

    /**
     * The inverse of BizRuleExecParam.toMap: reads the same keys back into a parameter. Missing
     * keys leave the defaults.
     */
    public static BizRuleExecParam map2BizRuleExecParam(Map<String, Object> args) {
        BizRuleExecParam param = new BizRuleExecParam();
        // Null args gives a parameter with every default.
        if (args == null) {
            return param;
        }
        param.addCommonParamPair((BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam"));
        param.addMergeCommonParamPair((BizRuleExecParam.BizRuleMergeCommonParam) args.get("bizRuleExecMergeCommonParam"));
        param.setEventType((EventTypeEnum) args.get("ruleEventType"));
        param.setRuleLogType((RuleLogTypeEnum) args.get("ruleLogType"));
        Object triggerId = args.get("ruleLogTriggerId");
        // The id is read through toString, so a Long and numeric text both work; a missing key
        // stays null.
        param.setTriggerId(triggerId == null ? null : Long.valueOf(triggerId.toString()));
        // Only a Boolean TRUE sets the flag; a missing key, or the text "true", leaves it false.
        param.setNotSort(Boolean.TRUE.equals(args.get("doNotSort")));
        Object taskId = args.get("execTaskId");
        param.setExecTaskId(taskId == null ? null : taskId.toString());
        Object size = args.get("paramSize");
        // A missing size is 0; a number or numeric text is parsed through its text.
        param.setParamSize(size == null ? 0 : Integer.valueOf(size.toString()));
        return param;
    }

    /**
     * The global functions of a model and business domain (entity epbs_rule_globalfunction, field
     * "content"), joined in sequence order; null when there are none.
     */
    public static String getGlobalFunction(long modelId, long domainId) {
        // Only rows of this model and domain, read sorted by their sequence field so the functions
        // join in that order.
        QFilter filter = new QFilter("model", "=", modelId).and("domain", "=", domainId);
        StringJoiner sj = new StringJoiner("\n");
        for (DynamicObject row : QueryServiceHelper.query("epbs_rule_globalfunction", "content", filter.toArray(), "sequence")) {
            String content = row.getString("content");
            // Null or empty content adds nothing, so no blank lines appear between functions.
            if (content != null && !content.isEmpty()) {
                sj.add(content);
            }
        }
        // null instead of empty text lets callers tell that no global function exists.
        return sj.length() == 0 ? null : sj.toString();
    }

    /** Saves the data changes LineDebugFrame tied to rule lines. */
    public static void saveDataTraceLog(List<Map<String, Object>> list, ComputingContext ctx) {
        DataTraceHelper.saveDataTraceLog(list);
    }

    /** Adds a message to the rule's trace log under key (a business model id, or 0). */
    public static void doExecuteLog(String msg, long ruleId, long key) {
        // The log is kept per rule, and the LinkedHashMap keeps keys in the order they first
        // logged.
        Map<Long, List<String>> log = TraceLogCache.get(ruleId, LinkedHashMap::new);
        // Each key has its own list, and messages are appended in call order.
        log.computeIfAbsent(key, k -> new ArrayList<>()).add(msg);
    }

    /**
     * Checks "field@member,field" against a business model and gives it back with each field as
     * the model's field number: a short or full dimension number becomes the field of that
     * dimension. An unknown field, or a member the field does not have, throws.
     */
    public static String checkExpression(BizModelBean bizModelBean, String expression, long modelId) {
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        // Maps short dimension numbers to full ones; an unknown short number falls through as
        // itself below.
        Map<String, String> shortNums = cache.getShortDimNum2DimNum();
        StringJoiner sj = new StringJoiner(",");
        for (String part : expression.split(",")) {
            // Split at the first "@" only, so a member may itself contain "@".
            String[] fm = part.split("@", 2);
            String field = fm[0].trim();
            IBizModelDim dim = bizModelBean.getBizModelDim(field);
            // Not a field number: try it as a dimension number, short or full, and use the one
            // field of the model on that dimension.
            if (dim == null) {
                String dimNumber = shortNums.getOrDefault(field, field);
                kd.epm.epbs.common.model.bean.DimensionBean dimension = cache.getDimension(dimNumber);
                List<IBizModelDim> dims = dimension == null ? new ArrayList<>() : bizModelBean.getBizModelDimCollection(dimension.getId());
                // No field on the dimension, or more than one, both throw, since neither gives a
                // single field.
                if (dims.size() != 1) {
                    throw new RuleException(String.format(ResManager.loadKDString("数据模型“%1$s”中没有字段“%2$s”。", "RuleUtil_1", "epm-epbs-business"), bizModelBean.getNumber(), field));
                }
                dim = dims.get(0);
                field = dim.getNumber();
            }
            // A part without "@" is a bare field, so there is no member to check.
            if (fm.length == 1) {
                sj.add(field);
                continue;
            }
            String member = fm[1].trim();
            // Only fields backed by a dimension are checked, and the member ALL always passes. For
            // "ACC@1001", where ACC resolves to field f1 that holds member 1001, the part becomes
            // "f1@1001".
            if (dim.getDimensionBean() != null && !"ALL".equals(member) && dim.getMember(member) == null) {
                throw new RuleException(String.format(ResManager.loadKDString("数据模型“%1$s”的字段“%2$s”中没有成员“%3$s”。", "RuleUtil_2", "epm-epbs-business"), bizModelBean.getNumber(), field, member));
            }
            sj.add(field + "@" + member);
        }
        // Parts are joined again with "," after trimming, so spaces around names are dropped.
        return sj.toString();
    }

    /**
     * A cell reference of a cube: the "Dim@m,Dim@m" text itself on the rule's own cube (the form the
     * division rewrite reads as one operand), cube(CUBE,'..') on another one.
     */
    public static String cubeFunction(String cube, String expression, boolean sameModel) {
        // For cube C1 and "Account@A1", sameModel gives Account@A1 and otherwise
        // cube(C1,'Account@A1').
        return sameModel ? expression : "cube(" + cube + ",'" + expression + "')";
    }

    /** A cell reference of an MDDX model: the "Field@v,Field@v" text itself. */
    public static String mddxFunction(String expression) {
        return expression;
    }

    /**
     * Parses a rule expression and puts formatter's text in place of each formula found in it;
     * without keepQuote the double quotes left around are dropped.
     */
    public static String formatExpression(String expression, boolean keepQuote, Function<IFormula, String> formatter) {
        // p1 is the text with formula placeholders, and p2 holds the outermost formulas in order.
        Pair<String, List<IFormula>> pair = DefaultRuleParser.getInstance().parse(expression);
        String text = pair.p1;
        for (IFormula formula : pair.p2) {
            // Each UUID is matched literally and replaced only once; quoteReplacement keeps a "$"
            // or "\" in the formatter's text from being read as a group reference.
            text = text.replaceFirst(java.util.regex.Pattern.quote(formula.getUUID()), java.util.regex.Matcher.quoteReplacement(formatter.apply(formula)));
        }
        // Quotes are dropped after the replacement, so quotes in the formatter's output are
        // removed as well.
        return keepQuote ? text : text.replace("\"", "");
    }

    /** A RUNS argument as script text: a string literal holding the expression, inner quotes single. */
    public static String getExprFormatOperate(ParamItem p) {
        String text;
        if (p.getParam() instanceof Expression) {
            StringBuffer sb = new StringBuffer();
            ((Expression) p.getParam()).output(sb, new ICustomerFormat() {
                @Override
                public void beforeOutput(Expression ex, StringBuffer buffer) {
                }

                @Override
                public void afterOutput(Expression ex, StringBuffer buffer) {
                }

                @Override
                public String formatOP(String op) {
                    return op;
                }
            });
            text = sb.toString();
        } else {
            text = p.toString();
        }
        // Inner double quotes become single ones so the result is one string literal: the text
        // SUM("a") gives "SUM('a')".
        return "\"" + text.replace("\"", "'") + "\"";
    }

    /** The formula and the formulas nested in its parameters that have the given name. */
    public static Stream<IFormula> findFormula(String name, IFormula formula) {
        // Depth-first, pre-order: a formula comes before the formulas nested in it, and parameters
        // are searched left to right.
        List<IFormula> found = new ArrayList<>();
        collectFormula(name, formula, found);
        return found.stream();
    }

    private static void collectFormula(String name, IFormula formula, List<IFormula> found) {
        // Names are compared ignoring case.
        if (name.equalsIgnoreCase(formula.getName())) {
            found.add(formula);
        }
        if (formula.getParamList() != null) {
            for (ParamItem p : formula.getParamList()) {
                // Only parameters that are formulas are searched; expression parameters are not
                // looked into.
                if (p.getParam() instanceof IFormula) {
                    collectFormula(name, (IFormula) p.getParam(), found);
                }
            }
        }
    }

    public static boolean isRelationModel(long modelId, String bizModelNumber) {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber);
        // False when the number is not a business model in the model's cache.
        return bizModelBean != null && bizModelBean.isRelationModel();
    }

    public static boolean isBizModelMulti(EpbsModelCache epbsModelCache, String bizModelNumber) {
        BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumber);
        return bizModelBean != null && bizModelBean.isMultiModel();
    }

    /** The dimension fields (not measures) of a multidimensional model, a new list. */
    public static List<String> queryMultiBizModelFields(EpbsModelCache epbsModelCache, String bizModelNumber) {
        BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(bizModelNumber);
        // The model number must be in the cache. Measure fields (isMetric) are left out, and the
        // order follows the model's dimension collection.
        return bizModelBean.getBizModelDimCollection().stream().filter(d -> !d.isMetric())
                .map(IBizModelDim::getNumber).collect(Collectors.toList());
    }

    /** Extension dimensions of the model that fields does not name, a new list. */
    public static List<String> missedExtendFields(BizModelBean bizModelBean, List<String> fields) {
        // Keeps the model's order; names in fields are compared exactly.
        return bizModelBean.getBizModelDimCollection().stream()
                .filter(d -> d.getMdDimType() == MDDimTypeEnum.EXDEND && !fields.contains(d.getNumber()))
                .map(IBizModelDim::getNumber).collect(Collectors.toList());
    }

    /**
     * A target field that the source neither filters nor has as a field cannot be matched, so
     * the source model lacks that dimension.
     */
    public static void checkMissedDims(long modelId, String targetBizModelNumber, List<String> targetFields,
                                       String sourceBizModelNumber, List<String> sourceFields) {
        BizModelBean source = EpbsModelCacheHelper.get(modelId).getBizModelByNum(sourceBizModelNumber);
        // A field is missed when it is neither in the source's field list nor a field of the
        // source model. Target fields [A, B] against source fields [A], on a model without B, give
        // B; the message lists all missed fields joined with ",".
        List<String> missed = targetFields.stream()
                .filter(f -> !sourceFields.contains(f) && source.getBizModelDim(f) == null)
                .collect(Collectors.toList());
        if (!missed.isEmpty()) {
            throw new RuleException(String.format(ResManager.loadKDString("数据模型“%1$s”缺少数据模型“%2$s”的维度“%3$s”。", "RuleUtil_3", "epm-epbs-business"),
                    sourceBizModelNumber, targetBizModelNumber, String.join(",", missed)));
        }
    }

    /** What a RUNS wrote, for LineDebugFrame to tie to the rule's lines. */
    public static void putFunctionContent(Object content, BizModelBean bizModelBean) {
        // The content and the model that received it are stored together under fixed keys of the
        // current thread only.
        ThreadCache.put("RuleDataChanged", content);
        ThreadCache.put("RuleDataModelBean", bizModelBean);
    }

    /** A value for a field of the model, in the field's type; a field the model lacks keeps it. */
    public static Object formatValue(BizModelBean bizModelBean, String field, Object value) {
        IBizModelDim dim = bizModelBean.getBizModelDim(field);
        // A field the model lacks, or a null value, comes back unchanged; other values are
        // converted from their text.
        if (dim == null || value == null) {
            return value;
        }
        return formatValueByDataType(dim.getDataType().getCode(), value.toString());
    }

    /** Text in the type of a data type code: numbers, dates and longs parsed, text unquoted. */
    public static Object formatValueByDataType(String dataType, String value) {
        // A null or unknown code leaves the value as given, untrimmed.
        BizModelErDataTypeEnum type = dataType == null ? null : BizModelErDataTypeEnum.getByCode(dataType);
        String text = value.trim();
        if (type == null) {
            return value;
        }
        try {
            // INTEGER and LONG both give a Long: " 12 " becomes 12L.
            if (type == BizModelErDataTypeEnum.INTEGER || type == BizModelErDataTypeEnum.LONG) {
                return Long.valueOf(text);
            }
            if (type.isDecimal()) {
                return new BigDecimal(text);
            }
            if (type.isDate()) {
                return parseDate(text);
            }
        } catch (RuntimeException e) {
            // A NumberFormatException from text such as "x" for a LONG field is caught here, and
            // the original untrimmed value is returned instead.
            return value;
        }
        // Other types, text among them, lose one pair of matching single or double quotes: 'abc'
        // gives abc. A lone quote is kept because the length must be over 1.
        return text.length() > 1 && (text.startsWith("'") && text.endsWith("'") || text.startsWith("\"") && text.endsWith("\""))
                ? text.substring(1, text.length() - 1) : text;
    }

    /** yyyy-MM-dd with an optional HH:mm:ss, "-" or "/"; anything else throws. */
    public static Date parseDate(String value) {
        // Slashes become dashes, so both separators share one pattern.
        String text = value.trim().replace('/', '-');
        // More than ten characters means a time part follows the date.
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        // A new formatter for each call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            // The message shows the text as it was passed in, before trimming.
            throw new RuleException(String.format(ResManager.loadKDString("日期“%s”格式错误。", "RuleUtil_4", "epm-epbs-business"), value));
        }
    }

    public static List<String> getUniqueFields(BizModelBean bizModelBean) {
        return RelationModelBeanProvider.getUniqueCheckNums(bizModelBean);
    }

    public static List<BizModelFieldBean> getUniqueFieldBeans(BizModelBean bizModelBean) {
        // The unique-check list holds field ids as text, so each field is matched through
        // String.valueOf of its id; the order follows the field map.
        List<String> unique = bizModelBean.getUniquecheckList();
        return bizModelBean.getBizModelFieldMap().values().stream().filter(f -> unique.contains(String.valueOf(f.getId()))).collect(Collectors.toList());
    }

    /** False when a value of the row is a dynamically calculated member of its field. */
    public static boolean checkDynamicCalculate(long modelId, Long bizModelId, Map<String, String> row) {
        // bizModelId must be a business model in the cache.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        for (Map.Entry<String, String> e : row.entrySet()) {
            IBizModelDim dim = bizModelBean.getBizModelDim(e.getKey());
            // Keys that are not fields, fields without a dimension, and values that are not
            // members of the field are all passed over.
            MemberBean member = dim == null || dim.getDimensionBean() == null ? null : dim.getMember(e.getValue());
            // The first dynamically calculated member ends the check with false.
            if (member != null && MemberStorageTypeEnum.DYNAMIC_CALC.getValue().equals(member.getStorageType())) {
                return false;
            }
        }
        return true;
    }

    /** Every row of the relational business model that passes the filter, with the selected fields, read page by page. */
    public static List<RdRow> getAllRdRows(RdQueryComInfo info) {
        BizDataModelRequest request = new BizDataModelRequest(info.getModelId(), info.getBizModelId());
        for (String select : info.getSelects()) {
            // Each selected field is requested with its own name as alias, so it can be found by
            // that name in the result.
            request.getSelects().add(new BizDataModelRequest.SelectField(select, select));
        }
        if (info.getCustomFilter() != null) {
            // The custom filter, when present, is the only filter on the request.
            request.getFilters().add(info.getCustomFilter().toQFilter(true));
        }
        // One metadata object, built from the selected fields in their order, is shared by every
        // row.
        RdResultSetMetaData metaData = RdRow.buildMetaData(info.getSelects());
        List<RdRow> rows = new ArrayList<>();
        // The finally block closes the query session even when a query fails or a page throws.
        try {
            int size;
            // Pages are read while the last one came back full. With page size 100 and 250 rows,
            // the pages hold 100, 100 and 50 and the loop stops; with exactly 200 rows, a third,
            // empty page is read.
            do {
                BizDataModelResponse response = BizModelQueryServiceHelper.query(request);
                if (!response.isSuccess()) {
                    // A failed response stops the whole read with the service's message, and the
                    // rows already read are not returned.
                    throw new RuleException(response.getMessage());
                }
                size = 0;
                RowMeta rowMeta = response.getData().getRowMeta();
                for (Object[] values : response.getData().getRows()) {
                    RdRow row = new RdRow(metaData);
                    for (String column : metaData.getColumns()) {
                        // Values are looked up by column name, so the response's column order does
                        // not need to match the selects.
                        row.addValue(values[rowMeta.getFieldIndex(column)]);
                    }
                    rows.add(row);
                    size++;
                }
                // The next round asks for the following page of the same request.
                request.getPager().setCurrPage(request.getPager().getCurrPage() + 1);
            } while (size == request.getPager().getPageSize());
        } finally {
            BizModelQueryServiceHelper.close(request.getSession());
        }
        return rows;
    }

    public static BizModelBean getBizModelFromScope(ScopeInfo scopeInfo) {
        // Resolved from the scope's model id and business model id.
        return EpbsModelCacheHelper.get(scopeInfo.getModelId()).getBizModelById(scopeInfo.getBizmodelId());
    }

    /**
     * A scope may narrow the rule's run but not move off the members the execution parameters
     * fix: a filter on such a dimension must hold that member alone.
     */
    public static void checkHasModifiedGlobalScopeInfo(ScopeInfo scopeInfo, BizRuleExecParam commonParam) {
        // Without a scope or execution parameters there is nothing to check.
        if (scopeInfo == null || commonParam == null) {
            return;
        }
        // Fixed members keyed by dimension number; p2 is the member number compared below.
        Map<String, Pair<Long, String>> params = commonParam.getCommonParam().getParams();
        for (DimensionFilterItem filter : scopeInfo.getFilters()) {
            Pair<Long, String> fixed = params.get(filter.getName());
            // With Year fixed to FY1, a filter of [FY1] or [FY1, FY1] passes, [FY1, FY2] or [FY2]
            // throws, and a filter with no values is not checked.
            if (fixed != null && filter.getValues() != null && !filter.getValues().isEmpty()
                    && !new LinkedHashSet<>(filter.getValues()).equals(java.util.Collections.singleton(fixed.p2))) {
                throw new RuleException(String.format(ResManager.loadKDString("范围不允许修改执行参数指定的维度“%1$s”（成员“%2$s”）。", "RuleUtil_5", "epm-epbs-business"), filter.getName(), fixed.p2));
            }
        }
    }

    /**
     * A model that lacks a dimension the execution parameters fix is not written: the run's
     * members could not restrict the write.
     */
    public static boolean skipWriteData(ComputingContext ctx, BizModelBean bizModelBean) {
        // No model means there is nothing to skip.
        if (bizModelBean == null) {
            return false;
        }
        EpbsModelCache cache = EpbsModelCacheHelper.get(ctx.getModelId());
        // Each fixed dimension must be in the model, either as a field with that number or as
        // fields on the dimension of that number.
        for (String dimNumber : ctx.getCommonParam().getCommonParam().getParams().keySet()) {
            kd.epm.epbs.common.model.bean.DimensionBean dimension = cache.getDimension(dimNumber);
            if (bizModelBean.getBizModelDim(dimNumber) == null
                    && (dimension == null || bizModelBean.getBizModelDimCollection(dimension.getId()).isEmpty())) {
                // One missing dimension is enough to skip the write.
                return true;
            }
        }
        return false;
    }

    public static boolean skipWriteData(ComputingContext ctx) {
        // Uses the business model the context is computing.
        return skipWriteData(ctx, ctx.getBizModelBean());
    }

    public static void checkBizModelStatus(BizModelBean bizModelBean) {
        // Tested before the status so that a missing model gets its own message.
        if (bizModelBean == null) {
            throw new RuleException(ResManager.loadKDString("规则逻辑未指定数据模型。", "RuleUtil_6", "epm-epbs-business"));
        }
        if (!bizModelBean.isEnable()) {
            throw new RuleException(String.format(ResManager.loadKDString("数据模型“%s”未启用。", "RuleUtil_7", "epm-epbs-business"), bizModelBean.getNumber()));
        }
    }

    /** A rule of a business domain writes only the models of that domain (0: no domain). */
    public static void checkBizModelIsInCurrentDomain(BizModelBean bizModelBean, long domainId) {
        // Domain 0 skips the check, so a rule without a domain may write any model.
        if (domainId != 0L && bizModelBean.getBizModelDomainId() != domainId) {
            throw new RuleException(String.format(ResManager.loadKDString("数据模型“%s”不属于当前业务域。", "RuleUtil_8", "epm-epbs-business"), bizModelBean.getNumber()));
        }
    }

    /**
     * One "in" filter per scope field over its members, each member widened by its range
     * (MemberRangeEnum); a field without members gives no filter.
     */
    public static List<QFilter> buildFilters(BizModelBean bizModelBean, List<RuleScopeDim> ruleScopeDims) {
        List<QFilter> filters = new ArrayList<>();
        for (RuleScopeDim scopeDim : ruleScopeDims) {
            // A field the model lacks keeps its members as written, without widening.
            IBizModelDim dim = bizModelBean.getBizModelDim(scopeDim.getFieldNumber());
            // The LinkedHashSet drops members reached twice, for example by two ranges, and keeps
            // the order in which they were first seen.
            Set<String> numbers = new LinkedHashSet<>();
            for (RuleScopeDim.ScopeMember m : scopeDim.getMembers()) {
                MemberBean member = dim == null || dim.getDimensionBean() == null ? null : dim.getMember(m.getNumber());
                // Unknown members, and members without a range, go in as written.
                if (member == null || m.getRange() == null || m.getRange().isEmpty()) {
                    numbers.add(m.getNumber());
                } else {
                    // The range text must be the name of a MemberRangeEnum constant, because
                    // valueOf throws IllegalArgumentException otherwise; the member is replaced by
                    // the range's member list.
                    MemberRangeEnum.valueOf(m.getRange()).memberList(member).forEach(b -> numbers.add(b.getNumber()));
                }
            }
            // A field left with no members gets no filter instead of an empty "in".
            if (!numbers.isEmpty()) {
                filters.add(new QFilter(scopeDim.getFieldNumber(), "in", new ArrayList<>(numbers)));
            }
        }
        return filters;
    }

    /**
     * The join of two relation models: each "M.f=N.g" condition (functions around a side are
     * read through matchContent) must name fields of the two models.
     */
    public static EPDMFilter createJoinFilter(BizModelBean bizModelBean, BizModelBean joinBizModelBean, String condition,
                                              Function<String, String> matchContent) {
        for (String part : condition.split(",")) {
            // Split at the first "=" only; a part without one throws the format message.
            String[] sides = part.split("=", 2);
            if (sides.length != 2) {
                throw new RuleException(ResManager.loadKDString("JOIN函数指定的关联条件格式不正确，形如：'DM01.col4=DM02.col4'。", "RuleUtil_9", "epm-epbs-business"));
            }
            for (String side : sides) {
                // matchContent strips what wraps a side, then the first "." separates the model
                // number from the field: "DM01.col4" is model DM01, field col4.
                String[] mf = matchContent.apply(side.trim()).trim().split("\\.", 2);
                // The side must name one of the two models; this model is checked first.
                BizModelBean model = mf[0].equals(bizModelBean.getNumber()) ? bizModelBean
                        : mf[0].equals(joinBizModelBean.getNumber()) ? joinBizModelBean : null;
                if (mf.length != 2 || model == null || model.getBizModelDim(mf[1]) == null) {
                    throw new RuleException(String.format(ResManager.loadKDString("JOIN函数指定的关联字段“%s”不存在。", "RuleUtil_10", "epm-epbs-business"), side.trim()));
                }
            }
        }
        // The filter is built from the condition as given, not from the matched sides.
        return EPDMFilter.join(condition);
    }

    /** Filters the compute request already holds are added to the scope's filters it lacks. */
    public static void addGlobalFilter(Map<String, Map<String, List<Object>>> filterMap, RuleComputeVO ruleComputeVO) {
        // putIfAbsent lets a field the scope already filters keep its own filter; the request's
        // lists are put in by reference, not copied.
        ruleComputeVO.getFilterMap().forEach(filterMap::putIfAbsent);
    }
}
