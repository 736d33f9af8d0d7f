/*
 * Evaluates Excel-style expressions against a variable map using one lazily built, shared FEL
 * engine. getInstance creates the engine once under a lock and registers every custom function
 * before publishing it. evaluate copies the non-null variables into a fresh MapContext, rewrites
 * the text with ExcelExpressionConverter.convert, runs the engine and rounds Double results to ten
 * decimal places. FUNCTION_REGISTRY records the names already added, and safeEvaluate turns any
 * failure into a default supplied by the caller.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.business.computing.fel.FelEngine;
import kd.epm.epbs.business.computing.fel.FelEngineImpl;
import kd.epm.epbs.business.computing.fel.context.FelContext;
import kd.epm.epbs.business.computing.fel.context.MapContext;
import kd.epm.epbs.business.computing.fel.function.Function;

/**
 * FEL表达式求值器 - 提供表达式解析和求值的线程安全实现
 *
 * 工具类：用于执行fel解析，将参数化的字段，方法，变量，结合上下文，进行实际的数值计算
 *
 * 功能特点:
 * - 线程安全的FEL引擎单例
 * - 完整的FEL函数支持
 * - 安全的表达式求值
 */
public class FelExpressionEvaluator {

    // FEL引擎实例 - 线程安全的单例模式
    private static volatile FelEngine felEngineInstance;


    // 函数注册缓存，避免重复注册
    private static final Map<String, Boolean> FUNCTION_REGISTRY = new ConcurrentHashMap<>();

    // 私有构造函数，防止外部实例化
    private FelExpressionEvaluator() {
        throw new IllegalStateException("Utility class. Do not instantiate.");
    }
    /**
     * Set only after felEngineInstance is assigned; because both are volatile, a thread that reads
     * true also sees the fully registered engine.
     */
    private static volatile boolean initialized = false;  // 标志位，表示是否已初始化
    private static final Object INIT_LOCK = new Object(); // 用于初始化的锁

    /**
     * 获取FEL引擎实例 - 线程安全的单例模式
     */
    public static FelEngine getInstance() {
        // Double-checked locking: the unlocked read avoids synchronizing after start-up, and the
        // second check inside INIT_LOCK stops two threads that both saw false from each building
        // an engine.
        if (!initialized) { // 如果尚未初始化
            synchronized (INIT_LOCK) {  // 使用锁来保证线程安全
                if (!initialized) { // 双重检查，确保在获得锁的过程中没有其他线程已初始化
                    FelEngine engine = new FelEngineImpl();
                    // Functions are added before the engine is published, so no caller evaluates
                    // against a partly registered engine.
                    registerAllFunctions(engine);  // 注册所有函数
                    felEngineInstance = engine;  // 赋值给实例变量
                    initialized = true;  // 标记为已初始化
                }
            }
        }
        return felEngineInstance;  // 返回实例
    }

    /**
     * 注册所有FEL函数
     */
    private static void registerAllFunctions(FelEngine engine) {
        // 注册数学函数
        registerMathFunctions(engine);

        // 注册文本函数
        registerTextFunctions(engine);

        // 注册日期时间函数
        registerDateTimeFunctions(engine);

        // 注册逻辑函数
        registerLogicalFunctions(engine);

        // 注册业务函数
        registerBizFunctions(engine);

    }


    /**
     * 如果函数未注册，则注册函数
     */
    private static void registerIfNotExists(String functionName, Function function, FelEngine engine) {
        // Keys are the names passed here, not what the function object reports; the map is static
        // and never cleared, so a name already present is not added again while the class is
        // loaded.
        if (!FUNCTION_REGISTRY.containsKey(functionName)) {
            engine.addFun(function);
            FUNCTION_REGISTRY.put(functionName, true);
        }
    }

    /**
     * 注册数学函数
     */
    private static void registerMathFunctions(FelEngine engine) {
        // 基础数学函数
        registerIfNotExists("ABS", new AbsFunction(), engine);
        registerIfNotExists("ROUND", new RoundFunction(), engine);
        registerIfNotExists("ROUNDUP", new RoundUpFunction(), engine);
        registerIfNotExists("ROUNDDOWN", new RoundDownFunction(), engine);
        registerIfNotExists("ADD", new AddFunction(), engine);
        registerIfNotExists("SUBTRACT", new SubtractFunction(), engine);
        registerIfNotExists("MULTIPLY", new MultiplyFunction(), engine);
        registerIfNotExists("DIVIDE", new DivideFunction(), engine);

        //colasmd
        registerIfNotExists("COLASMD" , new ColasmdFunction() , engine ) ;
    }

    /**
     * 注册文本函数
     */
    private static void registerTextFunctions(FelEngine engine) {
        // 字符串基础函数
        registerIfNotExists("CONCAT", new ConcatFunction(), engine);
        registerIfNotExists("CONCATENATE", new ConcatenateFunction(), engine);
        registerIfNotExists("SUBSTRING", new SubstringFunction(), engine);
        registerIfNotExists("LEN", new LenFunction(), engine);
        registerIfNotExists("LEFT", new LeftFunction(), engine);
        registerIfNotExists("RIGHT", new RightFunction(), engine);
        registerIfNotExists("MID", new MidFunction(), engine);
        registerIfNotExists("TRIM", new TrimFunction(), engine);
        registerIfNotExists("LOWER", new LowerFunction(), engine);
        registerIfNotExists("UPPER", new UpperFunction(), engine);

        // 查找替换函数
        registerIfNotExists("FIND", new FindFunction(), engine);
        registerIfNotExists("SUBSTITUTE", new SubstituteFunction(), engine);
        registerIfNotExists("REPLACE", new ReplaceFunction(), engine);
        registerIfNotExists("REPLACEB", new ReplaceBFunction(), engine);
    }

    /**
     * 注册日期时间函数
     */
    private static void registerDateTimeFunctions(FelEngine engine) {
        registerIfNotExists("NOW", new NowFunction(), engine);
        registerIfNotExists("TODAY", new TodayFunction(), engine);
        registerIfNotExists("YEAR", new YearFunction(), engine);
        registerIfNotExists("MONTH", new MonthFunction(), engine);
        registerIfNotExists("DAY", new DayFunction(), engine);
    }

    /**
     * 注册逻辑函数
     */
    private static void registerLogicalFunctions(FelEngine engine) {
        registerIfNotExists("AND", new AndFunction(), engine);
        registerIfNotExists("OR", new OrFunction(), engine);
    }

    /**
     * 注册业务函数
     */
    private static void registerBizFunctions(FelEngine engine) {
        registerIfNotExists("CURRMEMBER", new CurrMemberFunction(), engine);
        registerIfNotExists("ISHIERARCHY", new IsHierarchyFunction(), engine);
    }

    /**
     * 解析布尔值
     */
    private static boolean parseBoolean(Object obj) {
        // Null is false, a Boolean is itself, a Number is true when non-zero, and text is true
        // only for true, 1 or yes after trimming and lower-casing; so 0.0 and "no" give false and
        // " YES " gives true.
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() != 0;
        }
        String text = obj.toString().toLowerCase(Locale.getDefault()).trim();
        return "true".equals(text) || "1".equals(text) || "yes".equals(text);
    }


    /**
     * 安全的表达式求值 - 不抛出异常
     */
    public static Object safeEvaluate(String expression, Map<String, Object> variables, Object defaultValue) {
        try {
            return evaluate(expression, variables);
        } catch (Exception e) {
            // Any exception, from conversion, the engine or the rounding step, yields
            // defaultValue.
            return defaultValue;
        }
    }

    /**
     * 创建FEL上下文并设置变量
     */
    public static FelContext createContext( Map<String, Object> variables) {
        FelContext context = new MapContext();

        // 设置变量
        if (variables != null) {
            variables.forEach((key, value) -> {
                // Entries with a null key or value are skipped, so a null-valued variable is
                // absent from the context rather than set to null.
                if (key != null && value != null) {
                    context.set(key, value);
                }
            });
        }
        return context;
    }

    /**
     * 获取已注册的函数列表
     */
    public static List<String> getRegisteredFunctions() {
        // A copy is returned, in the map's own iteration order rather than registration order.
        return new ArrayList<>(FUNCTION_REGISTRY.keySet());
    }

    /**
     * 评估表达式（不带预定义变量）
     */
    public static Object evaluate(String expression) {
        // An empty map gives createContext a non-null argument, so the context simply starts
        // empty.
        return evaluate(expression, Collections.emptyMap());
    }

    /**
     * 评估表达式（带变量）
     */
    public static Object evaluate(String expression, Map<String, Object> variables) {
        FelEngine engine = getInstance();
        FelContext context = createContext(variables);
        // Conversion runs before the try, so an exception from it reaches the caller unwrapped.
        String convertedExpr = ExcelExpressionConverter.convert(expression);
        try {
            Object result = engine.eval(convertedExpr, context);

            // 对数值结果进行高精度处理
            if (result instanceof Double) {
                // Only Double results are rounded; any other result type is returned as the engine
                // produced it.
                double d = (Double) result;
                // BigDecimal.valueOf throws NumberFormatException for NaN or infinite values, and
                // the catch below wraps it.
                BigDecimal bd = BigDecimal.valueOf(d);
                // Worked example: a Double of 0.30000000000000004 becomes 0.3000000000 at scale 10
                // with HALF_UP, then 0.3 once trailing zeros are stripped, so the caller sees 0.3.
                bd = bd.setScale(10, RoundingMode.HALF_UP); // 保留10位小数
                bd = bd.stripTrailingZeros(); // 去除尾随零
                return bd.doubleValue(); // 返回Double类型
            }
            return result;

        } catch (Exception e) {
            // The message quotes the expression as the caller passed it, before conversion, with
            // the engine's exception kept as the cause.
            throw new RuntimeException("Error evaluating expression: " + expression, e);
        }
    }

}
