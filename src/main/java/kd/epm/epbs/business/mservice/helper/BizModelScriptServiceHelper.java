/*
 * Checks and evaluates expressions with the Fel expression engine. validate rejects blank input,
 * then evaluates the expression on the shared engine's context and turns each kind of failure into
 * a KDBizException with a localized message. exec and execOne both copy a row's values into a
 * context as variables before evaluating. exec uses the shared engine with a fresh MapContext,
 * while execOne builds a new engine per call.
 */
package kd.epm.epbs.business.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.computing.fel.FelEngine;
import kd.epm.epbs.business.computing.fel.FelEngineImpl;
import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.context.MapContext;
import kd.epm.epbs.business.computing.fel.exception.CompileException;
import kd.epm.epbs.business.computing.fel.exception.ParseException;
import kd.epm.epbs.common.util.StringUtils;

public class BizModelScriptServiceHelper {

    /**
     * A single engine instance is shared by validate and exec.
     */
    private static final FelEngine felEngine = FelEngine.instance;

    /**
     * 校验表达式的正确性
     *
     * @param expr 待校验的表达式字符串
     */
    public static void validate(String expr) {
        // Blank input is rejected before the engine sees it: null, "" and whitespace-only strings
        // all fail here.
        if (expr == null || expr.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("表达式不能为空", "BizModelScriptServiceHelper_1", "epm-epbs-business"));
        }
        try {
            // Validation works by actually evaluating the expression, so an expression that parses
            // but fails at run time, such as one dividing by zero, is also rejected.
            FelContext ctx = felEngine.getContext();
            felEngine.eval(expr, ctx);
        } catch (CompileException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("编译错误：%s", "BizModelScriptServiceHelper_2", "epm-epbs-business"), e.getMessage()));
        } catch (ArithmeticException e) {
            throw new KDBizException(ResManager.loadKDString("算术异常出现除零或非法数值运算", "BizModelScriptServiceHelper_3", "epm-epbs-business"));
        } catch (ParseException e) {
            // The parse position is zero-based, and the message shows it as one-based. An error at
            // index 4 of "a+b*+c" is reported as the 5th character, shown as "+".
            int pos = e.getPosition();
            throw new KDBizException(String.format(ResManager.loadKDString("表达式语法错误，第%1$s个字符“%2$s”错误。", "BizModelScriptServiceHelper_4", "epm-epbs-business"),
                    pos + 1,
                    expr.charAt(pos)));
        } catch (Exception e) {
            // For any other failure the exception's own message is used when it is non-empty, and
            // otherwise a generic syntax error message.
            String message = e.getMessage();
            if (StringUtils.isNotEmpty(message)) {
                throw new KDBizException(e.getMessage());
            }
            throw new KDBizException(ResManager.loadKDString("表达式语法错误，请检查。", "BizModelScriptServiceHelper_5", "epm-epbs-business"));
        }
    }

    /**
     * Evaluates on the shared engine with a context of its own, so the row's variables are visible
     * only to this evaluation. An empty or null row sets nothing.
     */
    public static Object exec(Map<String, Object> row, String express) {
        FelContext ctx = new MapContext();
        if (null != row && !row.isEmpty()) {
            row.forEach(ctx::set);
        }
        return felEngine.eval(express, ctx);
    }

    /**
     * Builds a new engine for every call and sets the row's values on that engine's own context.
     * eval is then called with only the expression, and a null or empty row sets nothing.
     */
    public static Object execOne(Map<String, Object> row, String express) {
        FelEngine fel = new FelEngineImpl();
        FelContext ctx = fel.getContext();
        if (null != row && !row.isEmpty()) {
            row.forEach(ctx::set);
        }
        return fel.eval(express);
    }


}
