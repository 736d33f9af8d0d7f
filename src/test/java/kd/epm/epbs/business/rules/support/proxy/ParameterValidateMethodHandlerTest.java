/*
 * Checks ParameterValidateMethodHandler.beforeExecute on the RUNS and CLEAR rule functions against
 * a computing context for model 31, with Entity fixed to E1 by the execution parameters. A check
 * passes with true, is skipped with false, or fails with a RuntimeException whose message the
 * helper returns. A seeded run from files shows that such a message reaches the executeBizRules
 * result.
 */
package kd.epm.epbs.business.rules.support.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.MiscRun;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.epm.epbs.business.rules.api.RuleFunction;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.Outline;
import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

/** The argument checks of RUNS and CLEAR on the seeded models (BM1 enabled, BM3 not, BM4 without Entity). */
class ParameterValidateMethodHandlerTest {

    /**
     * Exists only to supply Method objects named runs, clear and scope, which the handler
     * recognizes by name.
     */
    interface Functions extends RuleFunction {
        Object runs(Object... params);

        Object clear(Object... params);

        Object scope(Object... params);
    }

    /**
     * Wraps the parameters in an outer Object[] so they arrive as the single varargs argument, as
     * the calls that pass use them.
     */
    private static String error(RuleFunction f, Method m, Object... params) {
        return assertThrows(RuntimeException.class,
                () -> ParameterValidateMethodHandler.getInstance().beforeExecute(f, m, new Object[]{params})).getMessage();
    }

    /**
     * Builds a scope on one dimension with one member for the given model.
     */
    private static ScopeInfo scope(long bizModelId, String dim, String member) {
        return new ScopeInfo(1L, bizModelId, new ArrayList<>(Collections.singletonList(
                new DimensionFilterItem(dim, new ArrayList<>(Collections.singletonList(member))))));
    }

    @Test
    void runsAndClearArguments() throws Exception {
        // a seeded rule calling RUNS with a scope and no expression, run from host.Main
        assertEquals("[{\"74\":\"执行表达式内容不允许为空。\"}]", MiscRun.run("rules/seed.json", "rules/g4-runs.json", "call", RuleExecuteServiceHelper.class.getName(), "executeBizRules").getString("result"));
        Rules rules = RuleUtil.createRuleScript(1L, 0L, "RUNS('x')");
        BizRuleExecParam param = new BizRuleExecParam();
        param.addCommonParamPair("Entity", 1002L, "E1");
        // The context joins an empty outline, the script, a segment on model 31, and the
        // parameters fixing Entity to E1 with id 1002.
        ComputingContext ctx = ComputingContext.create(new Outline(), rules, new RuleSegment("s", "RUNS('x')", 31L), param);
        // RuleFunction is used as a lambda that returns only the context.
        RuleFunction f = () -> ctx;
        Method runs = Functions.class.getMethod("runs", Object[].class);
        Method clear = Functions.class.getMethod("clear", Object[].class);
        MethodHandler h = ParameterValidateMethodHandler.getInstance();

        // With no argument array at all, nothing is checked and false is returned.
        assertFalse(h.beforeExecute(f, runs, new Object[0]));
        // The scope function is not among those checked, so it passes.
        assertTrue(h.beforeExecute(f, Functions.class.getMethod("scope", Object[].class), new Object[]{new Object[0]}));
        assertEquals("RUNS参数不允许为空。", error(f, runs));
        // A scope alone is refused because there is no expression to run.
        assertEquals("执行表达式内容不允许为空。", error(f, runs, scope(31, "Account", "A1")));
        assertTrue(h.beforeExecute(f, runs, new Object[]{new Object[]{scope(31, "Account", "A1"), "Account@A1=1"}}));
        // An expression without a scope is accepted.
        assertTrue(h.beforeExecute(f, runs, new Object[]{new Object[]{"Account@A1=1"}}));
        // Model 33 is not enabled, so its scope is refused.
        assertEquals("数据模型“BM3”未启用。", error(f, runs, scope(33, "Account", "A1"), "Account@A1=1"));
        // The scope may not change Entity, which the execution parameters fix to E1.
        assertEquals("范围不允许修改执行参数指定的维度“Entity”（成员“E1”）。", error(f, runs, scope(31, "Entity", "E2"), "Account@A1=1"));
        // a model without the Entity the run is for is not written
        assertFalse(h.beforeExecute(f, runs, new Object[]{new Object[]{scope(34, "Account", "A1"), "Account@A1=1"}}));
        // Three arguments are refused, because CLEAR takes at most two, neither of them empty.
        assertEquals("CLEAR函数的参数个数最多两个，且均不允许为空。", error(f, clear, scope(31, "Account", "A1"), "a", "b"));
        // An expression without a scope is refused for CLEAR.
        assertEquals("CLEAR函数必须指定范围参数。", error(f, clear, "Account@A1"));
        assertTrue(h.beforeExecute(f, clear, new Object[]{new Object[]{scope(31, "Account", "A1")}}));
    }
}
