/*
 * Writes rule results for each SaveDataParam by splitting its expression at "=" into a target side
 * and a source side. Expressions without a C function go straight to executeOlap. For the others,
 * a left-side C(x) with a single argument becomes data(x). The right side is parsed into formulas,
 * and each formula is replaced by an expression or a numbered placeholder. If any C formula names
 * a related model, the target side, placeholders and fields are sent to the compute platform;
 * otherwise the placeholders are substituted back and the result goes to executeOlap.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.formulas.CFormula;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.parse.DefaultRuleParser;
import kd.epm.epbs.business.rules.support.vo.CalPlatformRequestVO;
import kd.epm.epbs.business.rules.support.vo.FactorVO;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class MdModelRuleSaveDataService extends AbstractRuleSaveDataService {

    public MdModelRuleSaveDataService(ComputingContext ctx) {
        super(ctx);
    }

    public MdModelRuleSaveDataService(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        super(rulesEngineContext, bizModelBean);
    }

    @Override
    public void saveData(List<SaveDataParam> saveDataParams) {
        for(SaveDataParam saveDataParam : saveDataParams){
            String[] split = splitInTowPart(saveDataParam.getExpression(), "=");
            if(!saveDataParam.hasCFunction()){
                // 下面逻辑是普通的反写
                executeOlap(split[0], split[1]);
                continue;
            }
            // On the target side a C function may take only the target member, and naming a model
            // (two or more arguments) throws. Other formula types are rewritten through
            // convertToRuleFormula.
            String leftExpression = RuleUtil.formatExpression(replaceQuote(split[0]), false, iformula -> {
                if (iformula instanceof CFormula) {
                    ParamList paramList = iformula.getParamList();
                    if (paramList.size() == 1) {
                        return data(paramList.get(0).toString());
                    } else {
                        throw new RuleException(ResManager.loadKDString("函数参数个数不正确，RUNS表达式左侧不允许指定模型。", "RuleFunctionManager_10", "epm-epbs-business"));
                    }
                }
                return iformula.convertToRuleFormula();
            });
            String rightExpression = replaceQuote(split[1]);
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getContext().getModelId());

            Pair<String, List<IFormula>> formulaPair = DefaultRuleParser.getInstance().parse(rightExpression);
            String formulaUUID = formulaPair.p1;

            Map<String, String> count2Formula = new HashMap<>(formulaPair.p2.size());
            ResultVO resultVO = new ResultVO();
            // 是否需要走计算平台
            StringBuilder formulaCalculateExpressionBuilder = new StringBuilder(formulaUUID);
            boolean hasRelationFactor = false;
            // Only C formulas with at least two arguments name a model in their first argument.
            // The first related one sets the flag and ends the scan. This must run before
            // getNewExpress, because the override reads the flag.
            for(IFormula formula : formulaPair.p2){
                if (!(formula instanceof CFormula)) {
                    continue;
                }

                ParamList paramList = formula.getParamList();
                if (paramList.size() <= 1){
                    continue;
                }

                // 是否关联模型
                if(RuleUtil.isRelationModel(getContext().getModelId(), paramList.get(0).toString())){
                    hasRelationFactor = true;
                    break;
                }
            }
            resultVO.setHasRelationFactor(hasRelationFactor);

            // This runs in formula order: each call sets the expression for this formula and may
            // advance the placeholder count before it is written into the builder.
            for(IFormula formula : formulaPair.p2){
                getNewExpress(formula, count2Formula, resultVO);
                replaceFirstSpecifiedExpression(formula,formulaCalculateExpressionBuilder,resultVO.getExpress());
            }
            // 关联模型走计算平台
            if(resultVO.isHasRelationFactor()){
                List<String> uniqueFields = RuleUtil.queryMultiBizModelFields(epbsModelCache, getBizModelBean().getNumber());
                if(getBizModelBean().isExtMultiModel()) {
                    // Extended multi-models also need "Metric" among the fields that identify a
                    // row.
                    uniqueFields.add("Metric");
                }
                List<FactorVO> factors = new ArrayList<>();
                analyseExpression(uniqueFields, count2Formula,leftExpression,factors);
                CalPlatformRequestVO calPlatformRequestVO = new CalPlatformRequestVO(factors,uniqueFields, formulaCalculateExpressionBuilder.toString(), count2Formula, split, formulaPair);
                calPlatformRequestVO.setMultiBizModel(true);
                invokeComputePlatform(calPlatformRequestVO);
            }else {
                String formulaCalculateExpression = formulaCalculateExpressionBuilder.toString();
                // Puts each placeholder's expression back in place, so "{{0}}" becomes the
                // expression stored for it.
                for(Map.Entry<String,String> entry : count2Formula.entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    formulaCalculateExpression =formulaCalculateExpression.replace(k,v);
                }
                executeOlap(leftExpression, formulaCalculateExpression);
            }
        }
    }






    @Override
    protected ResultVO getNewExpress(IFormula formula, Map<String, String> count2Formula, ResultVO result) {
        // Only when a related model is present: a C formula becomes a placeholder "{{n}}", where n
        // is the running count, and its checked expression is stored in count2Formula. For
        // example, the first such formula gets "{{0}}" and the count becomes 1. One argument is
        // checked against this business model; with more, the first argument names the model and
        // the second is checked against it. All other cases are delegated to the parent class.
        boolean hasRelationFactor = result.isHasRelationFactor();
        if (hasRelationFactor && (formula instanceof CFormula)) {
            ParamList paramList = formula.getParamList();

            String expr;
            if(paramList.size() == 1){
                expr = RuleUtil.checkExpression(this.bizModelBean, paramList.get(0).toString(), getContext().getModelId());
            } else if (paramList.size() > 1) {
                String bizModelNumber = paramList.get(0).toString();
                BizModelBean bizModelBean = EpbsModelCacheHelper.get(getContext().getModelId()).getBizModelByNum(bizModelNumber);
                expr = RuleUtil.checkExpression(bizModelBean, paramList.get(1).toString(), getContext().getModelId());
            } else {
                // Reached only for a C formula with no arguments.
                throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "MdModelRuleSaveDataService_2", "epm-epbs-business"));
            }
            String format = String.format("{{%s}}", result.getTotalCount());
            count2Formula.put(format, expr);
            result.setExpress(format);
            result.setTotalCount(result.getTotalCount() + 1);
            return result;
        }

        return super.getNewExpress(formula, count2Formula,result);
    }


}
