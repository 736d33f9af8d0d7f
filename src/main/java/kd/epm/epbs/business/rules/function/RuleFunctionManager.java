/*
 * Implements the script-facing rule functions over one ComputingContext. create wraps an Impl in a
 * JDK dynamic proxy that validates each call before invoking it. scope narrows the context's
 * runtime scope. runs turns text expressions into SaveDataParam objects and hands them to a save
 * service chosen by the target model's kind, keeping any leading scope pushed on the context's
 * scope stack while it writes. clear is a runs call that assigns null.
 */
package kd.epm.epbs.business.rules.function;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.MdModelRuleSaveDataService;
import kd.epm.epbs.business.rules.support.MddxModelRuleSaveDataService;
import kd.epm.epbs.business.rules.support.RelationModelRuleSaveDataService;
import kd.epm.epbs.business.rules.support.RuleSaveDataService;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.proxy.MethodHandler;
import kd.epm.epbs.business.rules.support.proxy.ParameterValidateMethodHandler;
import kd.epm.epbs.business.rules.support.vo.SaveDataParam;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * The functions rule scripts call through the rule library (SCOPE, RUNS, CLEAR) on the context of
 * their run. Scripts get them through {@link #create}, which checks each call's arguments first.
 */
public class RuleFunctionManager implements RuleFunction {

    /** What the script sees: varargs arrive as one array, as the MethodHandler reads them. */
    public interface Functions extends RuleFunction {

        ScopeInfo scope(Object... anys);

        Object runs(Object... params);

        Object clear(Object... params);
    }

    private final ComputingContext ctx;

    public RuleFunctionManager(ComputingContext ctx) {
        this.ctx = ctx;
    }

    /** The functions behind a proxy that runs ParameterValidateMethodHandler before each call; false skips it. */
    public static Functions create(ComputingContext ctx) {
        Functions target = new Impl(ctx);
        MethodHandler handler = ParameterValidateMethodHandler.getInstance();
        return (Functions) Proxy.newProxyInstance(Functions.class.getClassLoader(), new Class<?>[]{Functions.class},
                (proxy, method, args) -> {
                    if (!handler.beforeExecute(target, method, args)) {
                        return null;
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper, so the script sees the exception the
                        // function itself threw, such as a RuleException.
                        throw e.getTargetException();
                    }
                });
    }

    @Override
    public ComputingContext getRulesEngineContext() {
        return ctx;
    }

    /** The runtime scope narrowed by the arguments (members, scopes, relation conditions). */
    public ScopeInfo scope(Object... anys) {
        return ctx.getRuntimeScope().scope(anys);
    }

    /**
     * Writes "target = source" expressions into the business model: the one of a leading scope,
     * which is the runtime scope while they run, or else the rule's own.
     */
    public Object runs(Object... params) {
        // params must hold at least one element; a ScopeInfo in first place is the target scope
        // and is not treated as an expression.
        ScopeInfo scope = params[0] instanceof ScopeInfo ? (ScopeInfo) params[0] : null;
        BizModelBean bizModelBean = scope == null ? ctx.getBizModelBean() : RuleUtil.getBizModelFromScope(scope);
        List<SaveDataParam> saveDataParams = new ArrayList<>();
        // Expressions start after the scope when there is one; e.g. (scope, "A=B", "C=D") gives
        // two SaveDataParams, while ("A=B") gives one against the rule's own model.
        for (int i = scope == null ? 0 : 1; i < params.length; i++) {
            if (!(params[i] instanceof CharSequence)) {
                // Every expression is checked before the scope is pushed, so a bad argument throws
                // while the stack is still unchanged.
                throw new RuleException(ResManager.loadKDString("RUNS函数的计算表达式格式不正确，请检查输入参数是否满足要求。", "RuleFunctionManager_5", "epm-epbs-business"));
            }
            saveDataParams.add(new SaveDataParam(params[i].toString()));
        }
        if (scope != null) {
            // Pushed so that getRuntimeScope on the shared context returns this scope while the
            // save service runs.
            ctx.getScopeStack().push(scope);
        }
        try {
            saveService(bizModelBean).saveData(saveDataParams);
        } finally {
            // Popped in finally, so the stack stays balanced even when saving fails.
            if (scope != null) {
                ctx.getScopeStack().pop();
            }
        }
        return null;
    }

    /** Empties the target (the model's measure when none is given) in the scope. */
    public Object clear(Object... params) {
        // A second argument becomes the target text through String.valueOf; without one the
        // expression is just "=null". E.g. (scope, "A1") runs "A1=null" in that scope.
        String target = params.length > 1 ? String.valueOf(params[1]) : "";
        return runs(params[0], target + "=null");
    }

    private RuleSaveDataService saveService(BizModelBean bizModelBean) {
        // The relation flag is tested first, so a model that is both a relation model and isMddx
        // gets the relation service.
        if (bizModelBean.isRelationModel()) {
            return new RelationModelRuleSaveDataService(ctx, bizModelBean);
        }
        if (bizModelBean.isMddx()) {
            return new MddxModelRuleSaveDataService(ctx, bizModelBean);
        }
        return new MdModelRuleSaveDataService(ctx, bizModelBean);
    }

    /**
     * A subclass that also implements Functions, because the proxy's target must be of the proxied
     * interface.
     */
    private static final class Impl extends RuleFunctionManager implements Functions {
        Impl(ComputingContext ctx) {
            super(ctx);
        }
    }
}
