/*
 * Runs rule expressions of the form left = right against a relation model, either through OLAP
 * when the model is stored by MDD or as an update of the model's own table. saveData first loads
 * field codes, data types and unique fields through beforeSaveData, then handles each expression
 * in turn. Expressions without C functions, with no parsed functions, or whose left side yields no
 * factors go to executeSave; the rest are packed into a compute-platform request. executeSave
 * turns the left side into a target field plus dimension filters. For a numeric target whose
 * formatted value is still text, it builds a parameterised column expression with
 * columnExpression.
 */
package kd.epm.epbs.business.rules.support;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.relation.IRdSaveService;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.CalPlatformRequestVO;
import kd.epm.epbs.business.rules.support.vo.FactorVO;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.Pair;

/**
 * @Description 关系模型的规则计算服务类
 */

public class RelationModelRuleSaveDataService extends AbstractRuleSaveDataService {

    /** A field name, a number or an operator of a right-side expression. */
    private static final Pattern EXPRESSION_TOKEN = Pattern.compile("\\s*(?:([\\p{L}_][\\p{L}\\d_]*)|(\\d+(?:\\.\\d+)?)|([-+*/()]))\\s*");

    /**
     * 模型字段编码，按忽略大小写的逆序排列。
     */
    private final List<String> relationFields = new ArrayList<>();
    /**
     * Maps each field code to its data type code and is filled by beforeSaveData; executeSave
     * reads the target's type from it.
     */
    private final Map<String, String> num2DataType = new HashMap<>();
    //唯一性字段列表
    private final List<String> uniqueFields = new ArrayList<>();

    public RelationModelRuleSaveDataService(ComputingContext ctx) {
        super(ctx);
    }

    public RelationModelRuleSaveDataService(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        super(rulesEngineContext, bizModelBean);
    }

    /**
     * Fills relationFields, num2DataType and uniqueFields from the current model's dimensions;
     * saveData calls it before any expression is handled.
     */
    protected void beforeSaveData() {
        BizModelBean bizModelBean = getBizModelBean();
        bizModelBean.getBizModelDimCollection().forEach(bizModelDim -> {
            relationFields.add(bizModelDim.getNumber());
            num2DataType.put(bizModelDim.getNumber(), bizModelDim.getDataType().getCode());
        });
        // Reverse order puts a name after any longer name it is a prefix of, e.g. AMT1 before AMT.
        // executeSave matches whole names, so the order does not change what it reads.
        relationFields.sort((s1, s2) -> s2.compareToIgnoreCase(s1));

        uniqueFields.addAll(RuleUtil.getUniqueFields(bizModelBean));
    }


    @Override
    public void saveData(List<SaveDataParam> saveDataParams) {
        beforeSaveData();
        for (SaveDataParam saveDataParam : saveDataParams) {
            // 1、解析表达式，拆解成左右表达式：A[Actual JAN,2]-B[], B[]=0
            String[] split = splitInTowPart(saveDataParam.getExpression(), "=");
            if (saveDataParam.hasCFunction()) {   // 2、含RUNS函数
                //                count2Formula 用于映射解析后out参数与原参数
                //                leftExpression 成功解析后的左面出参
                String rightExpression = replaceQuote(split[1]);
                // p1 is the right side with placeholders in place of the parsed functions, and p2
                // lists those functions.
                Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(rightExpression);
                String formulaUUID = formulaPair.p1;

                Map<String, String> count2Formula = new HashMap<>(formulaPair.p2.size());
                StringBuilder formulaCalculateExpressionBuilder = new StringBuilder(formulaUUID);
                ResultVO resultVO = new ResultVO();
                boolean hasCFormula = false;
                // Every formula is executed here with no cross-model check, and each result is
                // placed into the builder before the next formula reuses resultVO.
                for (IFormula formula : formulaPair.p2) {
                    if (formula instanceof CFormula) {
                        hasCFormula = true;
                    }
                    //执行 runs 获取到返回结果特征字符串
                    getNewExpress(formula, count2Formula, resultVO);
                    //从 formulaUUID 中将5@UUID替换为 runs 的返回结果 为 formulaCalculateExpression
                    replaceFirstSpecifiedExpression(formula, formulaCalculateExpressionBuilder, resultVO.getExpress());
                }
                // Only one-argument C functions are accepted on the left, and their data() result
                // becomes the target text.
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
                String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
                List<FactorVO> factors = new ArrayList<>();
                //根据左表达式形成count2Formula(count->factor)、leftExpression和factors(提取左边字段@[]/[]内容)预处理
                analyseExpression(uniqueFields, count2Formula, leftExpression, factors);

                //如果左侧形成Factor为空或没有函数，直接按本模型计算
                if (factors.isEmpty() || formulaPair.p2.isEmpty()) {
                    // On this path right-side C functions must have exactly one argument; any
                    // other count is refused.
                    rightExpression = RuleUtil.formatExpression(replaceQuote(rightExpression), false, formula -> {
                        //获取到维度数据
                        if (formula instanceof CFormula) {
                            //取到维度值
                            ParamList paramList = formula.getParamList();
                            if (paramList.size() == 1) {
                                return data(paramList.get(0).toString());
                            }
                            throw new RuleException(
                                    ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "RuleFunctionManager_5", "epm-epbs-business"));
                        }
                        //可能存在mD函数
                        return formula.convertToRuleFormula();
                    });
                    //左边表达式出参A@3141reqrew@UEWRQER A[JAN,2] ==> Metric@UEWRQER
                    executeSave(num2DataType, relationFields, leftExpression, rightExpression, uniqueFields);

                    //如果左侧形成的factor不为空直接进行计算平台的转换
                } else {

                    // An extended multi-model may go to the compute platform without unique
                    // fields; any other model needs at least one.
                    boolean extMultiModel = getBizModelBean().isExtMultiModel();//判断关系模型是否是扩展多模型
                    //非扩展多模型时必须设置唯一性字段才能转为计算平台请求
                    if (uniqueFields.isEmpty() && !extMultiModel) {
                        throw new RuleException(
                                ResManager.loadKDString("关系模型没有设置唯一性字段，无法进行计算。", "RuleFunctionManager_6", "epm-epbs-business"));
                    }
                    CalPlatformRequestVO calPlatformRequestVO = new CalPlatformRequestVO(factors, uniqueFields, formulaCalculateExpression, count2Formula, split, formulaPair);
                    invokeComputePlatform(calPlatformRequestVO);
                }
            } else {   //3、不含RUNS函数
                // Without C functions the left and right text go straight to executeSave with no
                // formatting.
                executeSave(num2DataType, relationFields, split[0], split[1], uniqueFields);
            }
        }
    }

    /**
     * Only a relation scope contributes a filter here. For other scopes the save info starts with
     * no custom filter, and executeSave may add dimension filters or a default one.
     */
    protected void addCustomFilter(RdSaveComInfo rdSaveComInfo) {
        ScopeInfo scope = getContext().getRuntimeScope();
        if (scope instanceof RelationScopeInfo) {
            RelationScopeInfo runtimeScope = (RelationScopeInfo) scope;
            EPDMFilter customFilter = runtimeScope.outputEpdmFilter();
            rdSaveComInfo.setCustomFilter(customFilter);

        }
    }

    /**
     * 执行保存。唯一性字段列表仅用于关系模型
     *
     * @param num2DataType   字段编码&数据类型
     * @param relationFields 排序好的字段列表
     * @param leftExpression 左表达式
     * @param rightExpression 右表达式
     * @param uniqueFields   唯一性字段列表
     */
    protected void executeSave(Map<String, String> num2DataType, List<String> relationFields, String leftExpression, String rightExpression, List<String> uniqueFields) {
        if (isStoreByMDD()) { // 按MDD存储时通过OLAP保存
            // 4、处理左表达式
            StringJoiner stringJoiner = new StringJoiner(",");
            // 4.1、多个左表达式
            String[] split = leftExpression.split(",");
            for (String s : split) {
                // 4.2、按第一个@拆解为两段
                String[] split1 = s.split("@", 2);
                boolean isTargetMetric = isCalculateField(split1);
                if (isTargetMetric) {//左边表达式是计算字段：则替换为维度为"Metric"，值为字段编码
                    //判断是否非度量字段
                    IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(split1[0]);
                    boolean isMetric = bizModelDim.isMetric();
                    if (!isMetric) {
                        throw new RuleException(ResManager.loadKDString("RUNS中不允许修改非度量字段，请使用GETDATASET函数实现。",
                                "RelationModelRuleSaveDataService_4", "epm-epbs-business"));
                    }
                    stringJoiner.add(String.join("@", "Metric", split1[0]));
                } else {//左边表达式是非度量表达式：拼接表达式
                    stringJoiner.add(s);
                }
            }
            String finalLeftExpression = stringJoiner.toString(); // Metric@VQYE9UMX1RD3
            executeOlap(finalLeftExpression, rightExpression);
        } else  {
            // 保存到关系模型结构表
            RdSaveComInfo rdSaveComInfo = new RdSaveComInfo(getContext().getModelId(), getBizModelBean().getNumber());
            this.addCustomFilter(rdSaveComInfo);
            //处理左边的表达式，获取真实的左边计算字段，同时构建过滤规则
            String[] split = leftExpression.trim().split("\\s*,\\s*");
            for (String s : split) {
                if (!s.contains("@")) {
                    leftExpression = s;//没有@说明左面是一个字段，该字段就是真实的左边计算字段
                    continue;
                }

                String[] split1 = splitInTowPart(s, "@");//左侧可能是维度@维度值，或者是 计算字段，进行区分
                if (!this.isCalculateField(split1)) {//是维度@维度值
                    if (rdSaveComInfo.getCustomFilter() == null) {
                        rdSaveComInfo.setCustomFilter(new EPDMFilter(split1[0], "in", split1[1]));
                    } else {
                        rdSaveComInfo.getCustomFilter().and(new EPDMFilter(split1[0], "in", split1[1]));
                    }
                } else {//是计算字段
                    leftExpression = split1[0];
                    continue;
                }
            }

            // The check runs after the loop, on whichever target was found last.
            if (uniqueFields.contains(leftExpression)) {
                throw new RuleException(
                        String.format(ResManager.loadKDString("唯一性字段[%s]不能作为目标计算字段。", "RuleFunctionManager_8", "epm-epbs-business"), leftExpression));
            }
            Map<String, Object> rowMap = new HashMap<>();
            String dataType = num2DataType.get(leftExpression);
            Object value = RuleUtil.formatValueByDataType(dataType, rightExpression);
            // A number target given no number: the right side is an expression over the row's
            // fields, which the update computes on each row.
            if (value instanceof String && BizModelErDataTypeEnum.getByCode(dataType).isDigital()) {
                // Example: with fields AMT and QTY, 'AMT * 1.1' becomes the converted AMT column
                // followed by '*?', with 1.1 as its parameter.
                value = columnExpression(rightExpression, relationFields);
            }
            rowMap.put(leftExpression, value);
            RdRow rdRow = RdRow.buildRow(rowMap);
            // Only one row is sent, carrying just the target field and its value.
            rdRow.setPkId(1L);
            rdSaveComInfo.setRdRows(Collections.singletonList(rdRow));
            if (rdSaveComInfo.getCustomFilter() == null) { // 给一个默认的过滤条件
                rdSaveComInfo.setCustomFilter(new EPDMFilter("id", ">=", 0));
            }
            IRdSaveService saveService = RdServiceFactory.getSaveService(rdSaveComInfo,true);
            rdSaveComInfo.setEventTypeEnum(getContext().getEventTypeEnum() != null ? getContext().getEventTypeEnum() : EventTypeEnum.C1);
            RdResultSave resultSave = saveService.saveDataMult(rdSaveComInfo);
            // A failed save becomes a RuleException with the service's message, which also stops
            // the remaining expressions in saveData.
            if (!resultSave.isOk()) {
                throw new RuleException(resultSave.getMessage());
            }
        }
    }

    /** The expression with its field names as columns and its numbers as ? values; any other text is refused. */
    private static CUDWrapper.Expression columnExpression(String expression, List<String> fields) {
        // Example: 'AMT*(QTY+2.5)' gives convertFieldName(AMT), '*(', convertFieldName(QTY) and
        // '+?)', with parameter 2.5. Numbers have no sign, so '-3' reads as the operator '-' and
        // then '?' with 3.
        String rest = expression.trim();
        Matcher m = EXPRESSION_TOKEN.matcher(rest);
        StringBuilder text = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // Each pass matches one token at the current position together with its surrounding
        // spaces. Every alternative consumes at least one character, so at always moves forward
        // and the loop ends at the end of the text.
        for (int at = 0; at < rest.length(); at = m.end()) {
            // Text that no token matches, or a name not in fields, is refused; the list lookup is
            // case-sensitive.
            if (!m.region(at, rest.length()).lookingAt() || m.group(1) != null && !fields.contains(m.group(1))) {
                throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "RuleFunctionManager_5", "epm-epbs-business"));
            }
            if (m.group(1) != null) {
                // Names go in through convertFieldName. Numbers never enter the text and are
                // passed only as BigDecimal parameters behind ?, while operators and parentheses
                // are copied as they are.
                text.append(BizModelErInitHelper.convertFieldName(m.group(1)));
            } else if (m.group(2) != null) {
                text.append('?');
                params.add(new BigDecimal(m.group(2)));
            } else {
                text.append(m.group(3));
            }
        }
        return new CUDWrapper.Expression(text.toString(), params.toArray());
    }

    @Override
    protected boolean isStoreByMDD() {
        // The answer comes from the context's model id and the bean's id, and it picks between the
        // OLAP and table branches of executeSave.
        return BizModelServiceHelper.isRdModelAndStoreByMDD(getContext().getModelId(), getBizModelBean().getId());
    }
}
