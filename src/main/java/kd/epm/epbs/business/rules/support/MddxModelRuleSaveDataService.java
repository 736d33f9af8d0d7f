/*
 * Runs rule expressions of the form left = right against an MDDX model by turning them into OLAP
 * computing commands. saveData takes each parameter in turn and resets the per-expression measure
 * state. It then either resolves RUNS (C) functions on both sides or passes the plain left side
 * through data(). Both paths end in executeSave, which rewrites target fields as
 * measure-dimension@code and hands them to executeOlap. data() fills measureField and may clear
 * onlyMeasureFieldCompute, and buildCommandInfo reads both to choose the compute mode and the
 * source measure, so they must hold the current expression's values before buildCommandInfo runs.
 */
package kd.epm.epbs.business.rules.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.ROUNDFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ReflectUtils;

/**
 * @Description MDDX模型的规则计算服务类
 */

public class MddxModelRuleSaveDataService extends AbstractRuleSaveDataService {

    /**
     * Measure codes that data() found in the current expression, cleared at the start of each
     * saveData item. buildCommandInfo needs it non-empty, and a multi-segment data() call allows
     * at most one distinct code in it.
     */
    private Set<String> measureField = new HashSet<>(10);

    /** 为true时关闭全量计算模式并按左表达式标记源度量；为false时设定mainMeaName。 */
    private boolean onlyMeasureFieldCompute = true;

    public MddxModelRuleSaveDataService(ComputingContext ctx) {
        super(ctx);
    }

    public MddxModelRuleSaveDataService(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        super(rulesEngineContext, bizModelBean);
    }

    /**
     * Filters come in three layers: the runtime scope's own filters, then, for a relation scope,
     * its relation filters with values turned into strings, then the filters passed for this call.
     * The metric check runs before the third layer is added, so only scope filters are checked.
     */
    @Override
    protected CommandInfo buildCommandInfo(String leftExpression, String rightExpression,
                                           List<DimensionFilterItem> filters) {
        ComputingCommandInfo command = new ComputingCommandInfo();
        ScopeInfo runtimeScope = getContext().getRuntimeScope();
        command.setFilter((List) runtimeScope.getFilters());

        if (runtimeScope instanceof RelationScopeInfo) {
            BizModelBean bizModelBean = getBizModelBean();
            //关系范围时追加关联过滤条件
            ((RelationScopeInfo) runtimeScope).getRelationFilters().forEach(
                    filter -> command.addFilter(filter.getName(),
                            filter.getValues().stream().map(Object::toString).toArray(String[]::new)));

            //规则函数的范围内，不支持度量字段的过滤
            command.getFilter().forEach(filterItem -> {
                // Any scope filter on a metric dimension aborts the whole rule with a
                // RuleException, naming that dimension's number.
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(filterItem.getName());
                if (bizModelDim.isMetric()) {
                    throw new RuleException(
                            ResManager.loadKDString("runs函数的范围里面不允许指定度量字段“%s”。", "AbstractRuleSaveDataService_4", "epm-epbs-business",
                                    bizModelDim.getNumber()));
                }
            });
        }
        //追加本次计算的过滤条件
        filters.forEach(filter -> command.addFilter(filter.getName(), filter.getValues().toArray(new String[0])));
        // An empty set means no data() call saw a calculation field on either side, so there is no
        // target and the else branch refuses the expression.
        if (CollectionUtils.isNotEmpty(measureField)) {
            // This stays true when every data() call saw a single segment; one multi-segment call
            // that contains a measure sets it false.
            if (onlyMeasureFieldCompute) {
                //仅度量字段计算时关闭全量计算模式
                ReflectUtils.invokeMethod(command, "setFullComputeMode", false);
            }
            else{
                // With one recorded code this is that code; with several, it is whichever element
                // the HashSet iterator yields first.
                command.setMainMeaName(measureField.iterator().next());
            }
            FelLambdaExpressionItem item = new FelLambdaExpressionItem();
            item.setExpressLeft(leftExpression.trim());
            String safeRightExpression = replaceDivisionWithDiv(rightExpression.trim());
            item.setExpression(safeRightExpression);
            command.getExpressionItems().add(item);

            if (CollectionUtils.isNotEmpty(measureField)) {
                //标记左表达式中的目标度量为源度量
                if( onlyMeasureFieldCompute){
                    // Only left-side names that data() already recorded are tagged; a left target
                    // with no recorded measure gets no source item.
                    Set<String> targetMeasures = parseTargetMeasures(leftExpression);
                    for (String mea : targetMeasures) {
                        appendSrcMeasureItem(command, mea);
                    }
                }
                else {//标记首个度量字段为源度量
                    // In this mode the measure chosen as main above is also the only source
                    // measure.
                    appendSrcMeasureItem(command, measureField.iterator().next());
                }
            }
            return command;
        } else {
            throw new RuleException(String.format(
                    ResManager.loadKDString("必须指定目标计算字段", "AbstractRuleSaveDataService_5",
                            "epm-epbs-business")));
        }
    }

    /**
     * 解析 leftExpression 中所有目标计算字段，且该字段必须出现在 measureField 中（即已获取到度量签名）。
     * 按第一个 @ 分割得到的最后一段在 measureField 中，即为目标计算字段。
     */
    private Set<String> parseTargetMeasures(String leftExpression) {
        Set<String> targets = new HashSet<>(4);
        if (leftExpression == null || leftExpression.isEmpty()) {
            return targets;
        }
        try {
            // Parts are split on commas and then at the first @ only, so 'A@B@C' gives ['A',
            // 'B@C'] and the candidate name is 'B@C'; a part with no @ is its own candidate.
            for (String part : leftExpression.split(",")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) {
                    continue;
                }
                String[] segs = trimmed.split("@", 2);
                if (!isCalculateField(segs)) {
                    continue;
                }
                String name = segs[segs.length - 1].trim();
                if (measureField.contains(name)) {
                    targets.add(name);
                }
            }
        } catch (Exception e) {
            // Any failure here only costs the source-measure tags: an empty set is returned, so
            // buildCommandInfo adds none and the rule still runs.
            LOG.error("parseTargetMeasures failed, skip src measure tagging. leftExpression=" + leftExpression, e);
            return new HashSet<>(0);
        }
        return targets;
    }

    @Override
    public void saveData(List<SaveDataParam> saveDataParams) {
        for (SaveDataParam saveDataParam : saveDataParams) {
            // Clears the measures and the compute mode of the previous expression.
            measureField.clear();
            onlyMeasureFieldCompute = true;
            // 1、解析表达式，拆解成左右表达式：A[Actual JAN,2]-B[], B[]=0
            String[] split = splitInTowPart(saveDataParam.getExpression(), "=");
            if (saveDataParam.hasCFunction()) {   // 2、含RUNS函数
                //                count2Formula 用于映射解析后out参数与原参数
                //                leftExpression 成功解析后的左面出参
                String rightExpression = replaceQuote(split[1]);
                // p1 is the right side with each parsed function replaced by a placeholder, and p2
                // lists the parsed functions. The builder below starts from p1 and has its
                // placeholders replaced one at a time.
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(rightExpression);
                String formulaUUID = formulaPair.p1;
                Map<String, String> count2Formula = new HashMap<>(formulaPair.p2.size());
                StringBuilder formulaCalculateExpressionBuilder = new StringBuilder(formulaUUID);
                ResultVO resultVO = new ResultVO();
                boolean crossModel = false;
                // A single cross-model C function rejects the whole expression, so the scan stops
                // at the first one, and no function is executed before this check.
                for (IFormula formula : formulaPair.p2) {
                    if (formula instanceof CFormula) {
                        ParamList paramList = formula.getParamList();
                        if (isCrossModel(paramList)){
                            crossModel = true;
                            break;
                        }
                    }
                }
                if (crossModel) {
                    throw new RuleException(ResManager.loadKDString("暂时不支持MDDX数据库的跨模型之间的计算", "MddxModelRuleSaveDataService_4", "epm-epbs-business"));
                }
                // getNewExpress leaves its result in the shared resultVO, so each formula's
                // replacement must follow its own getNewExpress call before the next formula
                // overwrites it.
                for (IFormula formula : formulaPair.p2) {
                    //执行 runs 获取到返回结果特征字符串
                    getNewExpress(formula, count2Formula, resultVO);
                    //从 formulaUUID 中将5@UUID替换为 runs 的返回结果 为 formulaCalculateExpression
                    replaceFirstSpecifiedExpression(formula, formulaCalculateExpressionBuilder, resultVO.getExpress());
                }
                // The left side is formatted before the right. Each one-argument C function here
                // goes through data(), which records the target measure in measureField. A C
                // function with any other argument count on the left is refused.
                String leftExpression = RuleUtil.formatExpression(replaceQuote(split[0]), false, formula -> {
                    //获取到维度数据
                    if (formula instanceof CFormula) {
                        //取到维度值
                            if (formula.getParamList().size() == 1) {
                                return data(formula.getParamList().get(0).toString());
                            }
                            throw new RuleException(
                                    ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "RuleFunctionManager_5", "epm-epbs-business"));
                    }
                    //可能存在mD函数
                    return formula.convertToRuleFormula();
                });
                // Right-side C functions also go through data(), so their measures join
                // measureField and can clear onlyMeasureFieldCompute. With two or more arguments
                // the first is this model's number, since cross-model calls were refused above,
                // and the second holds the data. mddxFunction wraps the result.
                rightExpression = RuleUtil.formatExpression(replaceQuote(rightExpression), false, formula -> {
                    //获取到维度数据
                    if (formula instanceof CFormula) {
                        //取到维度值
                        ParamList paramList = formula.getParamList();
                            if (paramList.size() == 1) {
                                return RuleUtil.mddxFunction(data(paramList.get(0).toString()));
                            } else if (!isCrossModel(paramList) && paramList.size() > 1) {
                                return RuleUtil.mddxFunction(data(paramList.get(1).toString()));
                            }
                            throw new RuleException(
                                    ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "RuleFunctionManager_5", "epm-epbs-business"));
                    }
                    //可能存在mD函数
                    if (formula instanceof ROUNDFormula) {
                        // A ROUND formula is replaced by the whole built expression, with each
                        // count2Formula key swapped for its value; String.replace changes every
                        // occurrence of a key, not only the first.
                        String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
                        for (Map.Entry<String, String> entry : count2Formula.entrySet()) {
                            String k = entry.getKey();
                            String v = entry.getValue();
                            formulaCalculateExpression = formulaCalculateExpression.replace(k,v);
                        }
                        return formulaCalculateExpression;
                    }
                    return formula.convertToRuleFormula();
                });
                //左边表达式出参A@3141reqrew@UEWRQER A[JAN,2] ==> Metric@UEWRQER
                //右边已经解析完了 B[JAN,1~3] ==> 4~6@sdfsdsfdsf [1~3]xx ==> 4~6@xxx
                executeSave(leftExpression, rightExpression);
            } else {   // 3、不含RUNS函数: data() records the target measure, as for a C() target
                executeSave(data(split[0].trim()), split[1]);
            }
        }
    }

    /**
     * True only when there are at least two parameters and the first is not this model's number; a
     * one-parameter C call always counts as same-model.
     */
    private boolean isCrossModel(ParamList paramList) {
        return paramList.size() > 1 && !paramList.get(0).toString().equals(getContext().getBizModelBean().getNumber());
    }


    /**
     * Each comma-separated left part is split at its first @. A calculation field must be a metric
     * dimension and becomes measure-key-dimension@code, looked up by its last segment; other parts
     * pass through unchanged.
     */
    private void executeSave(String leftExpression, String rightExpression) {
        // 4、处理左表达式
        StringJoiner stringJoiner = new StringJoiner(",");
        // 4.1、多个左表达式
        String[] split = leftExpression.split(",");
        for (String s : split) {
            // 4.2、按第一个@拆解为两段
            String[] split1 = s.split("@", 2);
            boolean isTargetMetric = isCalculateField(split1);
            if (isTargetMetric) {//左边表达式是计算字段：替换为 度量维度@度量编码
                //判断是否非度量字段
                IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(split1[split1.length - 1]);
                boolean isMetric = bizModelDim.isMetric();
                if (!isMetric) {
                    throw new RuleException(ResManager.loadKDString("RUNS中不允许修改非度量字段，请使用GETDATASET函数实现。",
                            "RelationModelRuleSaveDataService_4", "epm-epbs-business"));
                }
                // 替换度量编码
                stringJoiner.add(String.join("@", RuleUtil.getMeasureKeyDim(getBizModelBean()), split1[split1.length - 1]));
            } else {//左边表达式是非度量表达式：拼接表达式
                stringJoiner.add(s);
            }
        }
        String finalLeftExpression = stringJoiner.toString(); // Metric@VQYE9UMX1RD3
        executeOlap(finalLeftExpression, rightExpression);
    }


    /**
     * 获取函数表达式中的特征数据，并记录其中的度量字段。
     * 多段表达式时剔除度量部分，且只允许一个度量字段。
     */
    @Override
    protected String data(String expression) {
        // Non-measure segments are kept and joined in their original order, while measures are
        // moved out into measureField.
        String data = super.data(expression);
        String[] split = data.split(",");
        // Example: 'Entity@E1,Metric@AMT', with only the second segment a calculation field,
        // returns 'Entity@E1', records AMT and clears onlyMeasureFieldCompute.
        if (split.length > 1) {
            StringJoiner joiner = new StringJoiner(",");
            for (String s : split) {
                String[] split1 = s.split("@", 2);
                // 度量需要过滤
                if (isCalculateField(split1)) {
                    onlyMeasureFieldCompute = false;
                    // Set.add returns false for a code already present, so repeating the same
                    // measure passes; only a second distinct code, which brings the size to two,
                    // throws.
                    if (measureField.add(split1[split1.length - 1]) && measureField.size() > 1) {
                        throw new RuleException(ResManager.loadKDString("MDDX模型不支持跨度量计算", "MddxModelRuleSaveDataService_2", "epm-epbs-business"));
                    }
                } else {
                    joiner.add(s);
                }
            }
            return joiner.toString();
        } else {
            //单段表达式只记录度量字段
            for (String s : split) {
                String[] split1 = s.split("@", 2);
                if (isCalculateField(split1)) {
                    measureField.add(split1[split1.length - 1]);
                }
            }
            return data;
        }
    }

    /**
     * Returns the field itself rather than a copy, so callers see the same set that
     * buildCommandInfo reads.
     */
    public Set<String> getMeasureField() {
        return measureField;
    }
}
