/*
 * Turns RUNS rule expressions into writes on data models, by one of two routes. In the first, C,
 * ROUND and ABS formulas are rewritten into "{{n}}" placeholders whose source expressions are
 * collected in a map and turned into FactorVO objects. invokeComputePlatform then builds a
 * RuleComputeVO job from those and sends it to the ComputeService microservice; for a
 * multidimensional target it also adds OlapMsService query and save calls to the job. In the
 * second, executeOlap builds a ComputingCommandInfo with scope filters, a target/source lambda
 * item with divisions rewritten into div calls, and an optional fixed source measure, and runs it
 * on the model's OLAP connection. The context and target model are fixed at construction; the
 * cube's source measures are looked up once per instance and kept.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.support.formulas.ABSFormula;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ROUNDFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.CalPlatformRequestVO;
import kd.epm.epbs.business.rules.support.vo.FactorVO;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
* 规则函数处理
*
*/
public abstract class AbstractRuleSaveDataService implements RuleSaveDataService {

    /**
     * The logger is requested for the RuleSaveDataService interface, so every subclass logs under
     * that same class.
     */
    protected static final Log LOG = LogFactory.getLog(RuleSaveDataService.class);

    /**
     * Supplies the model id, runtime scope, OLAP connection and event type used throughout.
     */
    protected final ComputingContext rulesEngineContext;
    /**
     * The target data model; its number, cube, dimensions and multi-model flag decide which
     * branches run.
     */
    protected final BizModelBean bizModelBean;

    private static final Pattern SINGLE_QUOTE_PATTERN = Pattern.compile("'(.*?)'");
    /**
     * Stays null until getExistingSrcMeasures first runs, then holds the cube's source measures or
     * an empty set, including after a failed lookup, for the life of this instance.
     */
    private Set<String> cachedSrcMeasures;

    /**
     * Takes the target data model from the context itself.
     */
    public AbstractRuleSaveDataService(ComputingContext ctx) {
        this.rulesEngineContext = ctx;
        this.bizModelBean = ctx.getBizModelBean();
    }
    /**
     * Lets a caller write to a data model other than the one the context carries.
     */
    public AbstractRuleSaveDataService(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        this.rulesEngineContext = rulesEngineContext;
        this.bizModelBean = bizModelBean;
    }

    /**
     * Subclasses may override this; when it returns true and the runtime scope is a
     * RelationScopeInfo, buildCommandInfo adds relation filters and maps reference dimensions to
     * field numbers.
     */
    protected boolean isStoreByMDD() {
        return true;
    }

    /**
     * Mutable accumulator passed through the formula rewriting: express holds the last text
     * produced, hasRelationFactor turns true once a C formula names a relation model, and
     * totalCount is the next placeholder number, starting at 1.
     */
    protected static class ResultVO {
        private String express = "";
        private boolean hasRelationFactor;
        private int totalCount = 1;

        public void setExpress(String express) {
            this.express = express;
        }

        public void setHasRelationFactor(boolean hasRelationFactor) {
            this.hasRelationFactor = hasRelationFactor;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public String getExpress() {
            return express;
        }

        public boolean isHasRelationFactor() {
            return hasRelationFactor;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }

    /**
     * Rewrites one formula into text and returns the same result object it was given. A C formula
     * becomes a placeholder whose source expression is stored in count2Formula; for example, with
     * totalCount 1, C('Org@A') yields express "{{1}}", adds the entry "{{1}}" to
     * data(currentModel, "Org@A", true), and leaves totalCount at 2. ROUND and ABS wrap their
     * rewritten first argument. Any other formula type throws.
     */
    protected ResultVO getNewExpress(IFormula formula, Map<String, String> count2Formula, ResultVO result) {
        boolean hasRelationFactor = result.isHasRelationFactor();
        if (formula instanceof CFormula) {
            ParamList paramList = formula.getParamList();
            String expr;
            // With a single parameter the source is the current model; otherwise the first
            // parameter names the model and the second holds the expression.
            if (paramList.size() == 1) {
                expr = data(getBizModelBean().getNumber(), paramList.get(0).toString(), true);
            } else {
                // Size 1 was handled above, so reaching here with size 1 or less means a C call
                // with no parameters.
                if (paramList.size() <= 1) {
                    throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。",
                            "AbstractRuleSaveDataService_16", "epm-epbs-business", new Object[]{}));
                }
                String bizModelNumber = paramList.get(0).toString();
                // Only flags the result; the C expression is still built through data as for any
                // model.
                if (RuleUtil.isRelationModel(getContext().getModelId(), bizModelNumber)) {
                    hasRelationFactor = true;
                }
                expr = data(bizModelNumber, paramList.get(1).toString(), true);
            }
            // The placeholder number is taken before incrementing, so successive C formulas get
            // {{1}}, {{2}}, and so on in visiting order.
            int count = result.getTotalCount();
            String format = String.format("{{%s}}", count);
            count2Formula.put(format, expr);
            count++;
            result.setExpress(format);
            result.setHasRelationFactor(hasRelationFactor);
            result.setTotalCount(count);
            return result;
        } else if (formula instanceof ROUNDFormula) {
            ParamList paramList = formula.getParamList();
            // Needs exactly two parameters with a digits-only second one; for example,
            // ROUND(C('Amt'),2) gives "ROUND({{1}},2)" when the count is 1.
            if (paramList.size() == 2 && NumberUtil.isDigits(paramList.get(1).getParam().toString())) {
                return recurseFormula(count2Formula, result, paramList.get(0).getParam(), "ROUND",
                        (formatParam) -> "ROUND(" + formatParam + "," + Integer.parseInt(paramList.get(1).getParam().toString()) + ")");
            } else {
                throw new RuleException(ResManager.loadKDString("ROUND函数参数错误。",
                        "AbstractRuleSaveDataService_15", "epm-epbs-business", new Object[]{}));
            }
        } else if (formula instanceof ABSFormula) {
            // Only the first parameter is read; ABS(C('Amt')) gives "ABS({{1}})" when the count is
            // 1.
            return recurseFormula(count2Formula, result, formula.getParamList().get(0).getParam(), "ABS",
                    (formatParam) -> "ABS(" + formatParam + ")");
        } else {
            throw new RuleException(ResManager.loadKDString("RUNS函数中只允许定义“C,ROUND,ABS”函数。",
                    "AbstractRuleSaveDataService_13", "epm-epbs-business", new Object[]{}));
        }
    }

    /**
     * The placeholder text is built into a fresh ResultVO that goes on from result's count and
     * relation flag; the wrapped text, the count and the flag end up in result.
     * A binary expression replaces all of its nested formulas, a function or builder only its
     * first one, and a plain number is wrapped as is.
     */
    private ResultVO recurseFormula(Map<String, String> count2Formula, ResultVO result, Object param, String functionName, Function<String, String> formatFunction) {
        ResultVO resultVO = new ResultVO();
        resultVO.setTotalCount(result.getTotalCount());
        resultVO.setHasRelationFactor(result.isHasRelationFactor());
        // Every formula found in a binary expression is replaced, so ROUND(C('a')+C('b'),2) with
        // count 1 produces "ROUND({{1}}+{{2}},2)" and leaves the count at 3.
        if (param instanceof BinaryOperationExpr) {
            Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(replaceQuote(param.toString()));
            StringBuilder formulaCalculateExpressionBuilder = recurseConvertFormula(count2Formula, resultVO, formulaPair, formulaPair.p2.size());
            String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
            String format = formatFunction.apply(formulaCalculateExpression);
            result.setExpress(format);
            result.setTotalCount(resultVO.getTotalCount());
            result.setHasRelationFactor(resultVO.isHasRelationFactor());
        } else if (param instanceof FunctionExpr || param instanceof StringBuilder) {
            // Quotes are swapped before parsing; only the first formula found is converted, and
            // none when the parser finds none.
            Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(replaceQuote(param.toString()));
            StringBuilder formulaCalculateExpressionBuilder = recurseConvertFormula(count2Formula, resultVO, formulaPair, CollectionUtils.isEmpty(formulaPair.p2) ? 0 : 1);
            String newExpress = formulaCalculateExpressionBuilder.toString();
            String format = formatFunction.apply(newExpress);
            result.setExpress(format);
            result.setTotalCount(resultVO.getTotalCount());
            result.setHasRelationFactor(resultVO.isHasRelationFactor());
        } else if (param instanceof NumberExpr || param instanceof IntExpr) {
            String format = formatFunction.apply(param.toString());
            result.setExpress(format);
        } else if (param instanceof IFormula) {
            // A formula object is rewritten straight into result, so its count and flag updates
            // land there before the text is wrapped.
            String newExpress = getNewExpress((IFormula) param, count2Formula, result).getExpress();
            String format = formatFunction.apply(newExpress);
            result.setExpress(format);
        } else {
            throw new RuleException(ResManager.loadKDString("“%1$s”函数参数“%2$s”错误。",
                    "AbstractRuleSaveDataService_18", "epm-epbs-business", new Object[]{functionName, param}));
        }
        return result;
    }

    /**
     * Starts from the parser's text, in which each formula is found by its UUID. For the first
     * `times` formulas it converts each through getNewExpress, which advances resultVO's count,
     * and puts that formula's text in place of the first occurrence of its UUID. For example,
     * "<uuid1>+<uuid2>" with count 3 becomes "{{3}}+{{4}}".
     */
    private StringBuilder recurseConvertFormula(Map<String, String> count2Formula, ResultVO resultVO, Pair<String, List<IFormula>> formulaPair, int times) {
        StringBuilder formulaCalculateExpressionBuilder = new StringBuilder(formulaPair.p1);
        formulaPair.p2.stream().limit(times).forEach(iFormula -> {
            getNewExpress(iFormula, count2Formula, resultVO);
            replaceFirstSpecifiedExpression(iFormula, formulaCalculateExpressionBuilder, resultVO.getExpress());
        });
        return formulaCalculateExpressionBuilder;
    }

    /**
     * Splits expr on "," and each part on its first "@". A part with no "@", or whose field is the
     * model's measure key dimension, names the calculate field, and a second such part throws.
     * Every other part becomes a (field, condition) pair. For example, "Amt,Org@A,Period@P1" gives
     * calculate field "Amt" and conditions (Org,A) and (Period,P1). A blank expr returns null.
     */
    private FactorVO createFactor(List<String> uniqueFields, String expr) {
        if(!StringUtils.isBlank(expr)){
            String calculateField = "";
            FactorVO factorVO = null;
            for (String condition : expr.split(",")) {
                String[] fieldAndCondition = condition.split("@",2);
                if (isCalculateField(fieldAndCondition)) {
                    if (StringUtils.isNotEmpty(calculateField)) {
                        throw new RuleException(String.format(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，已经存在计算字段“%s”。",
                                "RuleFunctionManager_9", "epm-epbs-business", new Object[]{}), calculateField));
                    } else {
                        calculateField = fieldAndCondition[0];
                        if (null == factorVO) {
                            factorVO = new FactorVO();
                        }
                        factorVO.setHasCalculateField(true);
                    }
                } else {
                    if (null == factorVO) {
                        factorVO = new FactorVO();
                    }
                    factorVO.add(Pair.onePair(fieldAndCondition[0],fieldAndCondition[1]));

                }
            }
            // A factor exists only when at least one part was read; its calculate field may still
            // be the empty string when every part was a condition.
            if (null != factorVO) {
                factorVO.setCalculateField(calculateField);
                factorVO.setUniqueFields(uniqueFields);
            }
            return factorVO;
        }
        return null;
    }

    /**
     * Expressions that yield no factor are dropped without error.
     */
    private void addFactor(List<String> uniqueFields, List<FactorVO> factors, String v) {
        FactorVO factorVO = createFactor(uniqueFields, v);
        if (null != factorVO) {
            factors.add(factorVO);
        }
    }

    /**
     * Source expressions from count2Formula become factors first, in the map's iteration order,
     * and the target expression comes last. The target must name a calculate field or the call
     * throws; a blank target adds nothing.
     */
    protected void analyseExpression(List<String> uniqueFields, Map<String, String> count2Formula, String leftExpression, List<FactorVO> factors) {
        count2Formula.forEach((k,v) -> addFactor(uniqueFields, factors, v));
        FactorVO factor = createFactor(uniqueFields, leftExpression);
        if (null != factor) {
            if (factor.hasCalculateField()){
                factors.add(factor);
            } else {
                throw new RuleException(String.format(ResManager.loadKDString("必须指定目标计算字段", "AbstractRuleSaveDataService_5", "epm-epbs-business", new Object[]{}), factor.getCalculateField()));
            }
        }
    }

    protected BizModelBean getBizModelBean() {
        return this.bizModelBean;
    }

    /**
     * A part counts as the calculate field when it has no "@" or when its field equals the key
     * dimension that RuleUtil reports for the target model.
     */
    protected boolean isCalculateField(String[] fieldAndCondition) {
        return fieldAndCondition.length == 1 || Objects.equals(RuleUtil.getMeasureKeyDim(getBizModelBean()), fieldAndCondition[0]);
    }

    /**
     * Unpacks the request and picks how field names are written into the job: a multi-model
     * request keeps them as they are, and any other request converts them through
     * BizModelErInitHelper.
     */
    protected void invokeComputePlatform(CalPlatformRequestVO calPlatformRequestVO) {
        List<FactorVO> selectFactors = calPlatformRequestVO.getSelectFactors();
        List<String> uniqueFields = calPlatformRequestVO.getUniqueFields();
        String formulaUUID = calPlatformRequestVO.getFormulaUUID();
        Map<String, String> count2Formula = calPlatformRequestVO.getCount2Formula();
        String[] split = calPlatformRequestVO.getSplit();
        Pair<String, List<IFormula>> formulaPair = calPlatformRequestVO.getFormulaPair();

        Function<String, String> convertField;
        if (calPlatformRequestVO.isMultiBizModel()) {
            convertField = (f) -> f;
        } else {
            convertField = BizModelErInitHelper::convertFieldName;
        }

        invokeComputePlatform(selectFactors, uniqueFields, formulaUUID, count2Formula, split, formulaPair, convertField);
    }

    /**
     * Builds a single "model" job from the runtime scope's RuleComputeVO, completes its target,
     * source parameters, dims, cols, metrics and placeholder text, and for a multidimensional
     * target registers OLAP query and save calls in env. It then submits the whole VO to
     * ComputeService and records the function content. Relation-model sources get their condition
     * and parameters from a RelationScopeInfo built for that model.
     */
    private void invokeComputePlatform(List<FactorVO> selectFactors, List<String> uniqueFields, String formulaUUID, Map<String, String> count2Formula, String[] split, Pair<String, List<IFormula>> formulaPair, Function<String, String> convertField) {
        // split[0] is the target side of the rule; its first formula is the write target, and a
        // target with no formula throws.
        Pair<String, List<IFormula>> leftFormulaPair = DefaultRuleParser.getInstance().parse(replaceQuote(split[0]));
        if (CollectionUtils.isEmpty(leftFormulaPair.p2)) {
            throw new RuleException(ResManager.loadKDString("目标表达式“%s”执行内容不能为空。",
                    "AbstractRuleSaveDataService_12", "epm-epbs-business", new Object[]{split[0]}));
        }
        IFormula formula = leftFormulaPair.p2.get(0);
        ScopeInfo runtimeScope = getContext().getRuntimeScope();
        RuleComputeVO ruleComputeVO = runtimeScope.outputRuleComputeVO();
        RuleComputeVO.JobVO ruleComputeJobVO = new RuleComputeVO.JobVO();
        ruleComputeJobVO.setType("model");
        // For a relation-model C target this holds the "model@<id>" form; for a multidimensional
        // target the value can be replaced below by the rewritten OLAP form.
        RuleComputeVO.ExpressVO update = completeCFormula(formula);
        if (StringUtils.isNotEmpty(update.getExpress())) {
            ruleComputeJobVO.setUpdate(update.getExpress());
        }

        // ROUND wrappers are stripped first so C formulas nested in them are found. cFormulas and
        // params are built in the same order, and the loops below pair them by index.
        List<IFormula> iFormulas = getNewFormula(formulaPair.p2);
        List<IFormula> cFormulas = iFormulas.stream().flatMap(f -> RuleUtil.findFormula("C", f)).collect(Collectors.toList());
        List<RuleComputeVO.ExpressVO> params = cFormulas.stream().map(this::completeCFormula).collect(Collectors.toList());
        List<String> dims = uniqueFields.stream().map(convertField).collect(Collectors.toList());
        ruleComputeJobVO.setDims(dims);
        Set<String> cols = new LinkedHashSet<>();
        Set<String> metrics = new LinkedHashSet<>();
        // cols collects condition fields that are not unique fields; metrics collects each
        // factor's calculate field, or the money field when it is blank, unless that field is a
        // unique field. Both sets keep first-seen order and drop duplicates.
        selectFactors.forEach(v -> {
            v.getSpecifiedCondition().forEach(p->{
                if (!v.getUniqueFields().contains(p.p1)){
                    cols.add(convertField.apply(p.p1));
                }
            });
            if (!v.getUniqueFields().contains(v.getCalculateField())) {
                String metric = StringUtils.isBlank(v.getCalculateField()) ? FacTabFieldDefEnum.FIELD_MONEY.getField() : convertField.apply(v.getCalculateField());
                metrics.add(metric);
            }
        });
        ruleComputeJobVO.setCols(new ArrayList<>(cols));
        // The money field is added last, and it appears only once if a factor already named it.
        metrics.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
        ruleComputeJobVO.setMetrics(new ArrayList<>(metrics));
        // Each placeholder key in the formula text is swapped for "?", so "{{1}}*{{2}}" becomes
        // "?*?"; because every replacement is the same "?", the order in which the map is walked
        // does not change the result.
        String commandText = formulaUUID;
        for (Map.Entry<String, String> entry : count2Formula.entrySet()) {
            commandText = StringUtils.replace(commandText, entry.getKey(), "?", 1);
        }
        ruleComputeJobVO.setExpress(commandText);
        Map<String, RuleComputeVO.CommonApiParam> env = new HashMap<>();
        Map<String, String> uuid2EnvKey = new HashMap<>();
        AtomicInteger olapInCount = new AtomicInteger(1);
        long dataTraceId = 0;
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getContext().getModelId());
        // A multidimensional target turns the job into an "olap" job whose output goes through
        // OlapMsService.saveData, tagged with a fresh dataTraceId that is recorded after
        // submission.
        if (getBizModelBean().isMultiModel()) {
            //多维模型目标信息
            ruleComputeJobVO.setType("olap");
            RuleComputeVO.CommonApiParam commonApiParam = new RuleComputeVO.CommonApiParam ("epm", "epbs", "OlapMsService", "saveData");
            env.put("olapOut", commonApiParam);
            commonApiParam.addParam("cubecatalog", getBizModelBean().getCube());
            commonApiParam.addParam("modelId", getContext().getModelId());
            dataTraceId = GlobalIdUtil.genGlobalLongId();
            commonApiParam.addParam("dataTraceId", dataTraceId);
            //添加范围参数信息
            Collection<DimensionFilterItem> filters = getContext().getRuntimeScope().getFilters();
            List<Pair<String, String[]>> scopeFilterList = new ArrayList<>();
            filters.forEach(filter -> scopeFilterList.add(Pair.onePair(filter.getName(), filter.getValues().toArray(new String[0]))));
            //目标表达式信息
            ParamList paramList = formula.getParamList();//没用C函数包裹时，取第一个参数
            List<String> targetModelFields = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(paramList)) {
                //同模型处理
                RuleComputeVO.CommonApiParam targetQueryParam = new RuleComputeVO.CommonApiParam("epm", "epbs", "OlapMsService", "queryData");
                ParamItem paramItem = paramList.get(0);
                List<Pair<String, String[]>> filterList = new ArrayList<>(scopeFilterList);
                addExpressionCondition(paramItem, filterList, getBizModelBean(), epbsModelCache);
                targetModelFields = collectFields(filterList);
                targetQueryParam.addParam("filters", filterList);
                targetQueryParam.addParam("selector", dims);
                targetQueryParam.addParam("cubecatalog", getBizModelBean().getCube());
                targetQueryParam.addParam("modelId", getContext().getModelId());
                targetQueryParam.addParam("excludeDynaData", true);
                // The target query keeps null cells, while the source queries below set
                // excludeNullData to true.
                targetQueryParam.addParam("excludeNullData", false);
                env.put("olapIn" + olapInCount.get(), targetQueryParam);
                paramItem.fixParam(String.join(",", "olap@env.olapIn" + olapInCount.get(), paramItem.toString(), FacTabFieldDefEnum.FIELD_MONEY.getField()));
                paramList.clear();
                paramList.add(paramItem);
                // Re-initialising with the rewritten single-item list makes formula.toString()
                // reflect the OLAP form used for the update.
                formula.initParam(paramList);
                ruleComputeJobVO.setUpdate(removeQuote(formula.toString()));
                olapInCount.getAndIncrement();
            }
            //添加跨数据模型信息c函数
            for (int i = 0; i < cFormulas.size(); i++) {
                // params are matched to the C formulas by position. An empty expression, or one already
                // starting "C(model@" (a relation source filled in by completeCFormula), is left
                // untouched.
                if (params.size() > i && !StringUtils.isEmpty(params.get(i).getExpress()) && !params.get(i).getExpress().startsWith("C(model@")) {
                    // Only CFormula entries are rewritten; the model number and the last
                    // parameter, the condition expression, drive the source query.
                    IFormula iFormula = cFormulas.get(i);
                    if (iFormula instanceof CFormula) {
                        //新增数据查询
                        RuleComputeVO.CommonApiParam sourceQueryParam = new RuleComputeVO.CommonApiParam("epm", "epbs", "OlapMsService", "queryData");
                        ParamList cParamList = iFormula.getParamList();
                        String bizmodelNumber = findBizModelNumber(cParamList);
                        ParamItem paramItem = cParamList.get(cParamList.size() - 1);
                        if (!uuid2EnvKey.containsKey(bizmodelNumber)) {
                            BizModelBean bizModelByNum;
                            // The target's own model reuses the target cube; another
                            // multidimensional model uses its own cube, and any other source is
                            // skipped, which leaves its expression as completeCFormula produced
                            // it.
                            if (bizmodelNumber.equals(getBizModelBean().getNumber())) {
                                sourceQueryParam.addParam("cubecatalog", getBizModelBean().getCube());
                                bizModelByNum = getBizModelBean();
                            } else {
                                if (RuleUtil.isBizModelMulti(epbsModelCache,bizmodelNumber)) {
                                    bizModelByNum = epbsModelCache.getBizModelByNum(bizmodelNumber);
                                    sourceQueryParam.addParam("cubecatalog", bizModelByNum.getCube());
                                }else{
                                    continue;
                                }
                            }
                            List<Pair<String, String[]>> filterList = new ArrayList<>(scopeFilterList);
                            // Source conditions are merged into a fresh copy of the scope filters,
                            // and checkMissedDims compares the source's filtered fields with the
                            // target's.
                            addExpressionCondition(paramItem, filterList, bizModelByNum, epbsModelCache);
                            List<String> sourceModelFields = collectFields(filterList);
                            //org的有可能在多维上没有
                            RuleUtil.checkMissedDims(getContext().getModelId(), getBizModelBean().getNumber(), targetModelFields, bizmodelNumber, sourceModelFields);

                            sourceQueryParam.addParam("filters", filterList);
                            sourceQueryParam.addParam("selector", dims);
                            sourceQueryParam.addParam("modelId", getContext().getModelId());
                            sourceQueryParam.addParam("excludeNullData", true);
                            env.put("olapIn" + olapInCount.get(), sourceQueryParam);

                            // Same rewrite as the target: the parameter points to its query key,
                            // then its conditions, then the money field.
                            paramItem.fixParam(String.join(",", "olap@env.olapIn" + olapInCount.get(), paramItem.toString(), FacTabFieldDefEnum.FIELD_MONEY.getField()));
                            cParamList.clear();
                            cParamList.add(paramItem);
                            iFormula.initParam(cParamList);
                            uuid2EnvKey.putIfAbsent(sourceQueryParam.getParams().get("cubecatalog").toString(),"olap@env.olapIn" + olapInCount.get());
                            olapInCount.getAndIncrement();
                        } else {
                            String olapInKey = uuid2EnvKey.get(bizmodelNumber);
                            paramItem.fixParam(String.join(",", olapInKey, paramItem.toString()));
                        }
                        // The parameter's expression is replaced with the rewritten C formula,
                        // with double quotes removed.
                        params.get(i).setExpress(removeQuote(iFormula.toString()));
                    }
                }
            }
        } else {
            //单维模型目标信息
            for (int i = 0; i < cFormulas.size(); i++) {
                // A relation-model target gets no OLAP queries; this loop only checks the C
                // sources.
                if (params.size() > i && !StringUtils.isEmpty(params.get(i).getExpress()) && !params.get(i).getExpress().startsWith("model@")) {
                    IFormula iFormula = cFormulas.get(i);
                    if (iFormula instanceof CFormula) {
                        // 单维目标，添加error提示
                        ParamList cParamList = iFormula.getParamList();
                        String bizmodelNumber = findBizModelNumber(cParamList);
                        // Writing from a multidimensional source into a relation-model target is
                        // rejected with an error naming both models.
                        if (epbsModelCache.getBizModelByNum(bizmodelNumber).isMultiModel()) {
                            throw new RuleException(ResManager.loadKDString("RUNS函数不支持从多维模型%1$s写入到关系模型%2$s，请检查输入参数是否满足要求。",
                                    "AbstractRuleSaveDataService_10", "epm-epbs-business", new Object[]{bizmodelNumber, bizModelBean.getNumber()}));
                        }
                    }
                }
            }
        }
        // A non-zero bizmodelId is set only by completeCFormula for a relation-model C formula.
        // Such a parameter takes its condition and parameters from a RelationScopeInfo over the
        // scope filters minus the fields the formula fixes itself; for example, scope filters Org
        // and Period with a C condition on Period leave only Org. Every parameter is then added to
        // the job.
        for (RuleComputeVO.ExpressVO param : params) {
            if (param.getBizmodelId() != 0) {
                //关联
                List<String> conditionFields = param.getConditionFields() == null ? new ArrayList<>() : param.getConditionFields();
                Collection<DimensionFilterItem> filters = getContext().getRuntimeScope().getFilters();
                List<DimensionFilterItem> newFilters = new ArrayList<>(filters);
                newFilters.removeIf(item -> conditionFields.contains(item.getName()));
                RuleComputeVO tempRuleComputeVO = new RelationScopeInfo(getContext().getModelId(), param.getBizmodelId(), newFilters, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()).outputRuleComputeVO();
                param.setCondition(tempRuleComputeVO.getCondition());
                param.setParams(tempRuleComputeVO.getParams());
            }
            ruleComputeJobVO.getParams().add(param);
        }
        ruleComputeJobVO.setEnv(env);
        ruleComputeVO.addJobVO(ruleComputeJobVO);
        // The request carries the whole VO as JSON, including jobs that were already present on
        // the runtime scope's output.
        Map<String, Object> param = new HashMap<>();
        param.put("json", JSONUtils.toString(ruleComputeVO));
        param.put("jobType", "SINGLE");
        param.put("sourceApp", "epbs");
        Map<String, Object> response = null;
        // Any dispatch failure is logged with the request, while the response is still null, and
        // rethrown as a RuleException carrying the exception message.
        try {
            response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm", "epdm", "ComputeService", "createAndSubmitRule", new Object[]{param});
        } catch (Exception e) {
            LOG.error("执行计算平台微服务失败，参数：" + param + ",返回值：" + response);
            throw new RuleException(String.valueOf(e.getMessage()));
        }
        // The code is compared as text, so both the number 200 and the string "200" count as
        // success; any other code throws with the service's message.
        if (!"200".equals(String.valueOf(response.get("code")))) {
            LOG.error("执行计算平台微服务失败，参数：" + param + ",返回值：" + response);
            throw new RuleException(String.valueOf(response.get("message")));
        }

        // A multidimensional target records its dataTraceId, and a relation target records the
        // submitted VO.
        if (getBizModelBean().isMultiModel()) {
            RuleUtil.putFunctionContent(dataTraceId,getBizModelBean());
        }else{
            RuleUtil.putFunctionContent(ruleComputeVO,getBizModelBean());
        }
    }

    /**
     * Returns the filter names in order, duplicates included, such as several "Metric" entries.
     */
    private List<String> collectFields(List<Pair<String, String[]>> filterList) {
        return filterList.stream().map(pair->pair.p1).collect(Collectors.toList());
    }

    /**
     * One parameter means the current model; with more, the first parameter is the model number;
     * an empty list throws.
     */
    private String findBizModelNumber(ParamList paramList) {
        if (CollectionUtils.isEmpty(paramList)) {
            throw new RuleException(ResManager.loadKDString("参数不允许为空，请检查表达式内容。",
                    "RuleFunctionManager_55", "epm-epbs-business", new Object[]{}));
        }
        String bizModelNumber;
        if (paramList.size() == 1) {
            bizModelNumber = getBizModelBean().getNumber();
        } else {
            bizModelNumber = paramList.get(0).toString();
        }
        return bizModelNumber;
    }

    /**
     * Looks the model number up in the cache for modelId and throws the given message when it is
     * absent.
     */
    private BizModelBean getBizModelBeanOrThrow(Long modelId, String bizModelNumber, String notFoundMessage) {
        BizModelBean bizModelByNum = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNumber);
        if (bizModelByNum == null) {
            throw new RuleException(notFoundMessage);
        }
        return bizModelByNum;
    }

    private BizModelBean getBizModelBeanByBizModelNumber(String bizModelNumber) {
        return getBizModelBeanOrThrow(getContext().getModelId(), bizModelNumber,
                String.format(ResManager.loadKDString("函数指定的数据模型%s不存在。",
                        "RuleFunctionManager_13", "epm-epbs-business", new Object[]{}), bizModelNumber));
    }

    /**
     * For a C formula on a relation model, the first parameter is set to "model@<dataModelId>", or
     * inserted when there is only one parameter. The condition parameter is normalised, the
     * formula text is taken without double quotes, and the first parameter is then restored or
     * removed. The formula keeps its original model parameter but keeps the rewritten condition.
     * Any other formula yields only its text, and its bizmodelId is not set.
     */
    private RuleComputeVO.ExpressVO completeCFormula(IFormula formula) {
        RuleComputeVO.ExpressVO expressVO = new RuleComputeVO.ExpressVO();
        if (formula instanceof CFormula) {
            ParamList paramList = formula.getParamList();
            String bizModelNumber = findBizModelNumber(paramList);
            BizModelBean bizModelBean;
            if (RuleUtil.isRelationModel(getContext().getModelId(), bizModelNumber)) {
                bizModelBean = getBizModelBeanByBizModelNumber(bizModelNumber);
                String result = "";
                List<String> fields = null;
                if (paramList.size() > 1) {
                    // The order matters: the parameter must be fixed before toString() so the
                    // "model@" form appears in the captured text, and restored afterwards.
                    paramList.get(0).fixParam("model@" + bizModelBean.getDataModelId());
                    fields = formatFormulaParam(bizModelBean, paramList.get(1));
                    result = formula.toString().replace("\"", "");
                    paramList.get(0).fixParam(bizModelNumber);
                } else if (paramList.size() == 1) {
                    // The temporary item moves the expression to index 1, so it is formatted at
                    // that index and the insert is undone with remove(0).
                    paramList.add(0, new ParamItem("model@" + bizModelBean.getDataModelId()));
                    fields = formatFormulaParam(bizModelBean, paramList.get(1));
                    result = formula.toString().replace("\"", "");
                    paramList.remove(0);
                }
                expressVO.setConditionFields(fields);
                expressVO.setExpress(result);
                expressVO.setBizmodelId(bizModelBean.getId());
                return expressVO;
            }
        }
        String replaced = formula.toString().replace("\"", "");
        expressVO.setExpress(replaced);
        return expressVO;
    }

    /**
     * Replaces each ROUND with the formulas parsed from its first parameter, recursively, so
     * ROUND(ROUND(C(a)+C(b),2),1) yields the two C formulas; every other formula, ABS included, is
     * kept as it is.
     */
    private List<IFormula> getNewFormula(List<IFormula> p2) {
        List<IFormula> formulas = new ArrayList<>(10);
        for (IFormula iFormula : p2) {
            if (iFormula instanceof ROUNDFormula) {
                Object param = iFormula.getParamList().get(0).getParam();
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(param.toString());
                formulas.addAll(getNewFormula(formulaPair.p2));
            } else {
                formulas.add(iFormula);
            }
        }
        return formulas;
    }

    private List<String> formatFormulaParam(BizModelBean bizModelBean, ParamItem p) {
        if (p == null) {
            return new ArrayList<>();
        }
        String[] split = RuleUtil.checkExpression(bizModelBean, p.toString(), getContext().getModelId()).split(",");
        Arrays.sort(split, (p1, p2) -> {
            if (p1.contains("@")) {
                return -1;
            } else if (p1.equals(p2)) {
                return 0;
            } else {
                return 1;
            }
        });
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            String s = split[i];
            String[] split1 = s.split("@", 2);
            if (split1.length == 2) {
                fields.add(split1[0]);
            }
            split1[0] = BizModelErInitHelper.convertFieldName(split1[0]);
            split[i] = String.join("@", split1);
        }
        p.fixParam(String.join(",", split));
        return fields;
    }

    /**
     * Strips double quotes, which the compute job expressions carry none of.
     */
    @NotNull
    private String removeQuote(String expression) {
        return expression.replace("\"", "");
    }

    /**
     * A field the model knows is kept; otherwise a short dimension number is mapped to its full
     * number through the cache, and anything else is returned unchanged.
     */
    private String transferFieldNumber(String inputField, BizModelBean bizModelBean, EpbsModelCache epbsModelCache) {
        if (bizModelBean.getBizModelDim(inputField) != null) {
            return inputField;
        }
        Map<String, String> shortDimNum2DimNum = epbsModelCache.getShortDimNum2DimNum();
        if (shortDimNum2DimNum.containsKey(inputField)) {
            return shortDimNum2DimNum.get(inputField);
        }
        return inputField;
    }

    /**
     * Rewrites each comma part of the parameter and extends filterList. A part without "@", or one
     * whose resolved field is a metric, becomes "Metric@name" and a Metric filter, dropping any
     * value after "@". A dimension condition replaces any filter already on that field. For
     * example, scope [(Org,[X])] with "Org@A,Amt" gives filters (Org,[A]) and (Metric,[Amt]) and
     * the parameter "Org@A,Metric@Amt".
     */
    private void addExpressionCondition(ParamItem paramItem, List<Pair<String, String[]>> filterList,BizModelBean bizModelBean,EpbsModelCache epbsModelCache) {
        StringJoiner newParam = new StringJoiner(",");
        String[] exprFilters = paramItem.toString().split(",");
        for (String s : exprFilters) {
            String[] split1 = s.split("@", 2);
            if (split1.length == 2) {
                String fieldNumber = transferFieldNumber(split1[0],bizModelBean,epbsModelCache);
                if (bizModelBean.getBizModelDim(fieldNumber).isMetric()) {
                    newParam.add("Metric@" + split1[0]);
                    filterList.add(Pair.onePair("Metric", new String[]{split1[0]}));
                } else {
                    filterList.removeIf(pair -> pair.p1.equals(fieldNumber));
                    filterList.add(Pair.onePair(split1[0], new String[]{split1[1]}));
                    newParam.add(split1[0] + "@" + split1[1]);
                }
            } else {
                filterList.add(Pair.onePair("Metric", new String[]{split1[0]}));
                newParam.add("Metric@" + split1[0]);
            }
        }
        paramItem.fixParam(newParam);
    }

    /**
     * The UUID is quoted so it matches literally; only its first occurrence is replaced, and the
     * builder is left as it is when the UUID is not found.
     */
    protected void replaceFirstSpecifiedExpression(IFormula formula, StringBuilder formulaCalculateExpressionBuilder, String exp) {
        String uuidEscaped = Pattern.quote(formula.getUUID());
        Pattern pattern = Pattern.compile(uuidEscaped);
        Matcher matcher = pattern.matcher(formulaCalculateExpressionBuilder);
        if (matcher.find()) {
            formulaCalculateExpressionBuilder.replace(matcher.start(), matcher.end(), exp);
        }
    }

    /**
     * 执行Olap命令，leftExpression,rightExpression表达式不带条件
     * @param leftExpression 计算表达式左边表达式
     * @param rightExpression 计算表达式右边表达式
     */
    protected void executeOlap(String leftExpression, String rightExpression) {
        executeOlap(leftExpression,rightExpression,new ArrayList<>());
    }

    /**
     * 执行Olap命令，leftExpression,rightExpression表达式叠加filters条件
     * @param leftExpression 计算表达式左边表达式
     * @param rightExpression 计算表达式右边表达式
     * @param filters 附加条件
     */
    protected void executeOlap(String leftExpression, String rightExpression, List<DimensionFilterItem> filters) {
        // The function content is recorded only after the command runs, since an execution failure
        // propagates first.
        CommandInfo commands = buildCommandInfo(leftExpression, rightExpression, filters);
        executeOlapCommand(commands);
        RuleUtil.putFunctionContent(commands,getBizModelBean());
    }

    /**
     * Starts the command filter from the runtime scope's filters. For a relation scope it adds the
     * relation filters, renames filters that use a reference dimension number to the model's field
     * number, and rejects metric filters. The extra filters are added after that check, so they
     * are neither renamed nor checked. The result is one computing command in one level of a
     * batch.
     */
    protected CommandInfo buildCommandInfo(String leftExpression, String rightExpression, List<DimensionFilterItem> filters) {
        ComputingCommandInfo command = new ComputingCommandInfo();
        // 确定行列+过滤条件
        ScopeInfo runtimeScope = getContext().getRuntimeScope();
        command.setFilter((List) runtimeScope.getFilters());
        if (isStoreByMDD() && runtimeScope instanceof RelationScopeInfo) {
            BizModelBean bizModelBean = getBizModelBean();
            Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
            // Each dimension is keyed by its referenced dimension number, or by its own number
            // when it has none; on a duplicate key the first mapping wins.
            Map<String, String> refDimensionNumber2FieldNumber = bizModelDimCollection.stream().collect(Collectors.toMap(bizModelDim -> {
                DimensionBean dimensionBean = bizModelDim.getDimensionBean();
                if (dimensionBean != null) {
                    return dimensionBean.getNumber();
                }
                return bizModelDim.getNumber();
            }, IBaseBizModelDim::getNumber, (v1, v2) -> v1));

            Collection<RelationDimensionFilterItem> relationFilters = ((RelationScopeInfo) runtimeScope).getRelationFilters();
            relationFilters.forEach(filter -> command.addFilter(filter.getName(), filter.getValues().stream().map(Object::toString).toArray(String[]::new)));
            command.getFilter().forEach(filterItem -> {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(filterItem.getName());
                if (bizModelDim == null) {
                    // A name that is neither a model dimension nor a known reference number is
                    // kept as it is.
                    String fieldNumber = refDimensionNumber2FieldNumber.get(filterItem.getName());
                    if (fieldNumber != null) {
                        filterItem.setName(fieldNumber);
                        if (bizModelBean.getBizModelDim(fieldNumber).isMetric()) {
                            throw new RuleException(String.format(ResManager.loadKDString("runs函数的范围里面不允许指定度量字段“%s”。",
                                    "AbstractRuleSaveDataService_4", "epm-epbs-business", new Object[]{}), filterItem.getName()));
                        }
                    }
                } else if (bizModelDim.isMetric()) {
                    throw new RuleException(ResManager.loadKDString("runs函数的范围里面不允许指定度量字段“%s”。",
                            "AbstractRuleSaveDataService_4", "epm-epbs-business", new Object[]{bizModelDim.getNumber()}));
                }
            });
        }
        filters.forEach(filter -> {
            command.addFilter(filter.getName(), filter.getValues().toArray(new String[0]));
        });
        //设置度量:默认取度量面板（主要是货币）
        command.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());

        //表达式转换
        AbstractLambdaExpressionItem item = new FelLambdaExpressionItem();
        item.setExpressLeft(leftExpression.trim());
        // Divisions on the right side become div(a,b,null) calls before the expression is handed
        // to the FEL lambda item.
        String safeRightExpression = replaceDivisionWithDiv(rightExpression.trim());
        item.setExpression(safeRightExpression);
        command.getExpressionItems().add(item);

        // The source measure fixed item is tied to the same money field used as the main measure.
        appendSrcMeasureItem(command, FacTabFieldDefEnum.FIELD_MONEY.getField());

        Level level = new Level();
        level.addCommand(command);
        BatchCommandInfo commands = new BatchCommandInfo();
        commands.addLevel(level);
        return commands;
    }

    /**
     * Adds the source measure paired with mainMeasure as a fixed measure with the event code, but
     * only when the cube actually has that source measure; a blank main measure or an empty
     * measure set adds nothing.
     */
    protected void appendSrcMeasureItem(ComputingCommandInfo command, String mainMeasure) {
        if (StringUtils.isBlank(mainMeasure)) {
            return;
        }
        Set<String> existingSrcMeasures = getExistingSrcMeasures();
        if (existingSrcMeasures.isEmpty()) {
            return;
        }
        String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(mainMeasure);
        if (!existingSrcMeasures.contains(srcMeasure)) {
            return;
        }
        command.addFixedMeasure(srcMeasure, getSourceEventCode());
    }

    /**
     * Falls back to the C1 event code when the context has no event type.
     */
    protected int getSourceEventCode() {
        EventTypeEnum eventType = this.rulesEngineContext.getEventTypeEnum();
        return (eventType != null ? eventType : EventTypeEnum.C1).getCode();
    }

    /**
     * Loads the cube's measures once, keeps those that FacTabFieldDefEnum marks as source
     * measures, and caches the set. An empty lookup or any exception caches an empty set, so later
     * calls neither retry nor fail.
     */
    private Set<String> getExistingSrcMeasures() {
        if (cachedSrcMeasures != null) {
            return cachedSrcMeasures;
        }
        try {
            long modelId = getContext().getModelId();
            String cube = getBizModelBean().getCube();
            Set<String> all = OlapServiceHelper.getCubeMeasures(modelId, cube);
            if (CollectionUtils.isEmpty(all)) {
                cachedSrcMeasures = Collections.emptySet();
                return cachedSrcMeasures;
            }
            Set<String> srcs = new HashSet<>(4);
            for (String m : all) {
                if (FacTabFieldDefEnum.isSourceMeasure(m)) {
                    srcs.add(m);
                }
            }
            cachedSrcMeasures = srcs;
            return cachedSrcMeasures;
        } catch (Exception e) {
            LOG.warn("getExistingSrcMeasures failed, bizModel=" + getBizModelBean().getNumber(), e);
            cachedSrcMeasures = Collections.emptySet();
            return cachedSrcMeasures;
        }
    }

    /**
     * The trace span is closed by try-with-resources even when execution throws; the trace log is
     * attached before executeNonQuery writes the data.
     */
    private void executeOlapCommand(CommandInfo command) {
        try (TraceSpan ts = Tracer.create("olap-compute","olap-compute")){
            OlapCommand cmd = new OlapCommand(getContext().getOlapConnection(getBizModelBean()), command);
            OlapTraceServiceHelper.setTraceLog(command);
            if(DebugServiceHelper.isDebugMonitorLog()){
                LOG.info("[RuleTaskDiag] customRule writeData, ruleId="+OlapTraceServiceHelper.getRuleId()+", traceId="+OlapTraceServiceHelper.getOlapTraceId()+", bizModel="+getBizModelBean().getNumber());
            }
            cmd.executeNonQuery();
        }
    }

    protected ComputingContext getContext() {
        return rulesEngineContext;
    }

    /**
     * Parsing expects double-quoted strings, so "C('Org@A')" becomes "C(\"Org@A\")" before any
     * parse.
     */
    protected String replaceQuote(String expression) {
        return expression.replace("'", "\"");
    }


    /**
     * 按当前数据模型校验并格式化表达式
     */
    protected String data(String expression) {
        return RuleUtil.checkExpression(getBizModelBean(), expression, getContext().getModelId());
    }

    /**
     * 根据数据模型组合上次模型和多维模型的表达式
     * @param bizModelNumber 数据模型
     * @param expression 表达式：Org,Period@Year
     * @return {@link String }
     */
    protected String data(String bizModelNumber,String expression) {
        // A multidimensional model gets its checked expression wrapped by cubeFunction, with a
        // flag telling whether it is the target model itself; a relation model gets only the
        // checked expression.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(bizModelNumber);
        if(bizModelBean.isMultiModel()){
            expression = RuleUtil.checkExpression(bizModelBean, expression, getContext().getModelId());
            return RuleUtil.cubeFunction(bizModelBean.getCube(), expression, bizModelNumber.equals(getBizModelBean().getNumber()));
        }else{
            return RuleUtil.checkExpression(bizModelBean, expression, getContext().getModelId());
        }
    }

    /**
     * 根据数据模型组合上次模型和多维模型的表达式
     * @param bizModelNumber 数据模型
     * @param expression 表达式：Org,Period@Year
     * @param completeExpression 是否补全维表达式
     * @return {@link String}
     */
    protected String data(String bizModelNumber,String expression,boolean completeExpression) {
        // Works like the two-argument form, except that for an extended multidimensional source
        // with completeExpression set, missing extension dimensions are appended as "field@ALL",
        // leaving out those the target also has as extended dimensions. For example, "Org@A" with
        // missing E1 and E2, where the target has E2, appends ",E1@ALL".
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(bizModelNumber);
        if(bizModelBean.isMultiModel()){
            String formattedExpression = RuleUtil.checkExpression(bizModelBean, expression, getContext().getModelId());
            //如果是扩展多维模型，需要且要补全扩展维
            if(bizModelBean.isExtMultiModel() && completeExpression){
                String[] split = expression.split(",");
                // Field names are read from the raw expression, not the checked one, by cutting
                // each part at its first "@".
                List<String> fields = Arrays.stream(split).map(s -> s.split("@")[0]).collect(Collectors.toList());
                List<String> missedExtendFields = RuleUtil.missedExtendFields(bizModelBean, fields);
                //再次过滤下目标模型扩展维
                getBizModelBean().getBizModelDimCollection().stream().filter(bizModelDim -> bizModelDim.getMdDimType() == MDDimTypeEnum.EXDEND)
                        .forEach(bizModelDim -> missedExtendFields.remove(bizModelDim.getNumber()));
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(formattedExpression);
                //扩展维补ALL
                missedExtendFields.forEach(field -> stringBuilder.append(",").append(field).append("@").append("ALL"));
                return RuleUtil.cubeFunction(bizModelBean.getCube(), stringBuilder.toString(), bizModelNumber.equals(getBizModelBean().getNumber()));
            }else{
                return RuleUtil.cubeFunction(bizModelBean.getCube(), formattedExpression, bizModelNumber.equals(getBizModelBean().getNumber()));
            }
        }else{
            return RuleUtil.checkExpression(bizModelBean, expression, getContext().getModelId());
        }
    }

    /**
     * Rewrites the leftmost unquoted "/" into a div call, at most 20 times. "a/b/c" becomes
     * "div(a,b,null)/c" and then "div(div(a,b,null),c,null)". A null expression or one without "/"
     * is returned as it is.
     */
    protected String replaceDivisionWithDiv(String rightExpression) {
        if (rightExpression == null || !rightExpression.contains("/")) {
            return rightExpression;
        }
        String fallbackValue = "null";
        String res = rightExpression;
        int replaceRounds = 20;
        // The loop also stops when a pass changes nothing, as when every remaining "/" sits inside
        // quotes.
        while (res.contains("/") && replaceRounds-- > 0) {
            String replaced = replaceInnermostDivision(res, fallbackValue);
            if (replaced.equals(res)) {
                break;
            }
            res = replaced;
        }
        return res;
    }

    /**
     * Cuts out the operands around the first unquoted "/" and puts the call in their place;
     * "x+a/b" becomes "x+div(a,b,null)". The operands are trimmed, so spaces around "/" are
     * dropped.
     */
    private String replaceInnermostDivision(String expression, String fallbackValue) {
        int divIndex = findDivisionOperator(expression);
        if (divIndex < 0) {
            return expression;
        }
        int leftStart = findOperandStart(expression, divIndex - 1);
        String leftOperand = expression.substring(leftStart, divIndex).trim();
        int rightStart = divIndex + 1;
        int rightEnd = findOperandEnd(expression, rightStart);
        String rightOperand = expression.substring(rightStart, rightEnd).trim();
        String replacement = "div(" + leftOperand + "," + rightOperand + "," + fallbackValue + ")";
        return expression.substring(0, leftStart) + replacement + expression.substring(rightEnd);
    }

    /**
     * Tracks whether the scan is inside single or double quotes and skips any "/" preceded by a
     * backslash; a "/" at index 0 counts. Returns -1 when no "/" qualifies.
     */
    private int findDivisionOperator(String expression) {
        char quoteChar = 0;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (quoteChar == 0 && (c == '\'' || c == '"')) {
                quoteChar = c;
            } else if (c == quoteChar) {
                quoteChar = 0;
            } else if (quoteChar == 0 && c == '/' && (i <= 0 || expression.charAt(i - 1) != '\\')) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks back from just before the "/" to the first index of the left operand. A ")" jumps back
     * to its matching "(" and then over a function name, as in "ROUND(a,2)". A closing quote jumps
     * back to the opening quote and over a preceding "(" and name. Any other text runs back over
     * letters, digits, '.', ',', '@' and '_', so "Org@A,Amt/2" takes "Org@A,Amt" whole. Only
     * spaces before the "/" give index 0.
     */
    private int findOperandStart(String expression, int fromIndex) {
        int i = fromIndex;
        while (i >= 0 && Character.isWhitespace(expression.charAt(i))) {
            i--;
        }
        if (i < 0) {
            return 0;
        }
        if (expression.charAt(i) == ')') {
            int depth = 1;
            i--;
            while (i >= 0 && depth > 0) {
                char c = expression.charAt(i);
                if (c == ')') {
                    depth++;
                } else if (c == '(') {
                    depth--;
                }
                i--;
            }
            while (i >= 0 && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_')) {
                i--;
            }
        } else if (expression.charAt(i) == '\'' || expression.charAt(i) == '"') {
            char closingQuote = expression.charAt(i);
            i--;
            while (i >= 0 && expression.charAt(i) != closingQuote) {
                i--;
            }
            i--;
            if (i >= 0 && expression.charAt(i) == '(') {
                i--;
                while (i >= 0 && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_')) {
                    i--;
                }
            }
        } else {
            while (i >= 0) {
                char c = expression.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '.' && c != ',' && c != '@' && c != '_') {
                    break;
                }
                i--;
            }
        }
        return i + 1;
    }

    /**
     * Walks forward from just after the "/" to one past the end of the right operand. A name runs
     * through letters, digits and '_', and through the matching ")" when "(" follows it; otherwise
     * it continues over '.', '@' and over ',' when another part starting with a letter follows, so
     * "b,2" in "ROUND(a/b,2)" stops before ",2". A bracketed group runs to its matching ")".
     * Anything else is read as digits and dots only.
     */
    private int findOperandEnd(String expression, int fromIndex) {
        int i = fromIndex;
        int len = expression.length();
        while (i < len && Character.isWhitespace(expression.charAt(i))) {
            i++;
        }
        // A "/" followed only by spaces gives an empty right operand.
        if (i >= len) {
            return len;
        }
        if (Character.isLetter(expression.charAt(i))) {
            while (i < len && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_')) {
                i++;
            }
            if (i < len && expression.charAt(i) == '(') {
                int depth = 1;
                i++;
                while (i < len && depth > 0) {
                    char c = expression.charAt(i);
                    if (c == '(') {
                        depth++;
                    } else if (c == ')') {
                        depth--;
                    }
                    i++;
                }
            } else {
                while (i < len) {
                    char c = expression.charAt(i);
                    if (!Character.isLetterOrDigit(c) && c != '.' && c != ',' && c != '@' && c != '_') {
                        break;
                    }
                    if (c == ',' && (i + 1 >= len || !Character.isLetter(expression.charAt(i + 1)))) {
                        break;
                    }
                    i++;
                }
            }
        } else if (expression.charAt(i) == '(') {
            int depth = 1;
            i++;
            while (i < len && depth > 0) {
                char c = expression.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                i++;
            }
        } else {
            // A numeric operand stops at the first character other than a digit or '.', so
            // "a/2.5+c" takes "2.5".
            while (i < len && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                i++;
            }
        }
        return i;
    }

    /**
     * splitSymbol is a regular expression, and the text is cut only at its first match: "a=b=c"
     * with "=" gives "a" and "b=c". Text without a match throws, while "a=" passes with an empty
     * second part.
     */
    protected String[] splitInTowPart(String expression, String splitSymbol) {
        String[] split = expression.split(splitSymbol, 2);
        if (split.length != 2) {
            throw new RuleException(String.format(ResManager.loadKDString("表达式格式不正确，请检查输入参数是否满足要求，要求形式如：‘a%sb’。",
                    "AbstractRuleSaveDataService_1", "epm-epbs-business", new Object[]{}),splitSymbol));
        }
        return split;
    }

}
