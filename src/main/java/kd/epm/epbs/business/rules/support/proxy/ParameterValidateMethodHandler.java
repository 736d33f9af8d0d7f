/*
 * Checks the arguments of the "runs" and "clear" rule functions before they execute, given the
 * target, the reflected method and its argument array. For both functions the real parameters
 * arrive wrapped as one inner array at args[0], which unwrapParams extracts. A scope in the first
 * position is checked against the global scope, and its business model is checked for status and
 * for membership in the context's domain. A rule breach throws a RuleException. False is returned
 * when there are no wrapped parameters or the write is to be skipped, and true otherwise; other
 * method names pass unchecked.
 */
package kd.epm.epbs.business.rules.support.proxy;

import java.lang.reflect.Method;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class ParameterValidateMethodHandler implements MethodHandler {



    private ParameterValidateMethodHandler() {
    }

    /**
     * Returns a new instance on every call; the handler has no fields, so instances are
     * interchangeable.
     */
    public static MethodHandler getInstance() {
        return new ParameterValidateMethodHandler();
    }



    @Override
    public boolean beforeExecute(Object target, Method method, Object[] args) {
        String methodName = method.getName();
        switch (methodName) {
            case "runs":
                // RUNS parameters arrive as one array at args[0]. Without it there is nothing to
                // validate, and false is returned.
                Object[] params = unwrapParams(args);
                if (Objects.isNull(params)) {
                    return false;
                }
                if (params.length == 0) {
                    throw new RuleException(ResManager.loadKDString("RUNS参数不允许为空。", "ParameterValidateMethodHandler_3", "epm-epbs-business", new Object[0]));
                }
                RuleFunction ruleFunction = (RuleFunction) target;
                ComputingContext rulesEngineContext = ruleFunction.getRulesEngineContext();
                // A scope as the first parameter must carry no join filter and must be followed by
                // at least one more parameter, the expression to run. The business model is then
                // taken from the scope instead of from the context.
                if (params[0] instanceof ScopeInfo) {
                    if (params[0] instanceof RelationScopeInfo && CollectionUtils.isNotEmpty(((RelationScopeInfo) params[0]).getJoinFilter())) {
                        throw new RuleException(
                                ResManager.loadKDString("RUNS函数中SCOPE不支持JOIN，请检查表达式内容。",
                                        "ParameterValidateMethodHandler_5", "epm-epbs-business", new Object[0]));
                    }
                    if (params.length == 1) {
                        throw new RuleException(ResManager.loadKDString("执行表达式内容不允许为空。", "ParameterValidateMethodHandler_4", "epm-epbs-business", new Object[0]));
                    }
                    RuleUtil.checkHasModifiedGlobalScopeInfo((ScopeInfo) params[0], rulesEngineContext.getCommonParam());
                    BizModelBean bizModelBean = RuleUtil.getBizModelFromScope((ScopeInfo) params[0]);
                    // When RuleUtil decides the write for this model is skipped, false is returned
                    // before the status and domain checks run.
                    if (RuleUtil.skipWriteData(rulesEngineContext, bizModelBean)) {
                        return false;
                    }
                    checkBizModel(rulesEngineContext, bizModelBean);
                } else {
                    // Without an explicit scope, only the innermost scope on the context's stack
                    // is checked, if the stack has any. The context's own business model is used.
                    if (CollectionUtils.isNotEmpty(rulesEngineContext.getScopeStack())) {
                        RuleUtil.checkHasModifiedGlobalScopeInfo(rulesEngineContext.getScopeStack().peek(), rulesEngineContext.getCommonParam());
                    }
                    if (RuleUtil.skipWriteData(rulesEngineContext)) {
                        return false;
                    }
                    checkBizModel(rulesEngineContext, rulesEngineContext.getBizModelBean());
                }
                return true;
            case "clear":
                Object[] clearParams = unwrapParams(args);
                if (Objects.isNull(clearParams)) {
                    return false;
                }

                // Zero or more than two parameters are rejected; for example, clear(scope) and
                // clear(scope, x) pass this test, while clear(a, b, c) does not.
                if (clearParams.length > 2 || clearParams.length == 0) { // 参数个数最多两个，且均不允许为空。
                    throw new RuleException(ResManager.loadKDString("CLEAR函数的参数个数最多两个，且均不允许为空。", "ParameterValidateMethodHandler_1", "epm-epbs-business", new Object[0]));
                }
                RuleFunction clearFunction = (RuleFunction) target;
                ComputingContext clearContext = clearFunction.getRulesEngineContext();
                if (clearParams[0] instanceof ScopeInfo) {
                    // 当传递过来了scopeInfo
                    RuleUtil.checkHasModifiedGlobalScopeInfo((ScopeInfo) clearParams[0], clearContext.getCommonParam());
                    // The business model is looked up by the scope's model id in the cached model
                    // for the context's model id. It then gets the same status and domain checks
                    // as RUNS, but with no skip-write test.
                    checkBizModel(clearContext, EpbsModelCacheHelper.get(clearContext.getModelId()).getBizModelById(((ScopeInfo) clearParams[0]).getBizmodelId()));
                    return true;
                } else {
                    throw new RuleException(ResManager.loadKDString("CLEAR函数必须指定范围参数。", "ParameterValidateMethodHandler_2", "epm-epbs-business", new Object[0]));
                }
            // Method names other than runs and clear are not validated.
            default:
                return true;
        }

    }


    /**
     * Applies the status check and then the domain check to the given model, using the context
     * only for its domain id.
     */
    private void checkBizModel(ComputingContext rulesEngineContext, BizModelBean bizModelBean) {
        RuleUtil.checkBizModelStatus(bizModelBean);
        RuleUtil.checkBizModelIsInCurrentDomain(bizModelBean, rulesEngineContext.getDomainId());
    }

    /**
     * Returns the first argument as the parameter array only when it is itself an array, as with a
     * varargs method invoked reflectively. Otherwise it returns null, which callers treat as
     * nothing to validate.
     */
    private Object[] unwrapParams(Object[] args) {
        if (args != null && args.length > 0 && args.getClass().isArray() && args[0].getClass().isArray()) {
            return (Object[]) args[0];
        }
        return null;
    }
}
