/*
 * Rewrites Excel-style formula text into the operator syntax the FEL engine parses: NULL becomes
 * null, TRUE/FALSE become lower case, a lone = becomes ==, <> becomes !=, and AND/OR outside
 * function calls become && and ||. convert is the entry point: it checks a result cache, uses the
 * separately cached needsConversion to skip text with nothing to rewrite, and otherwise runs
 * doConvert, whose steps mostly pass through outsideLiterals so quoted text is not altered.
 * extractVariables and convertWithInfo read identifiers back out, skipping the names in functions
 * and a few constants. All state sits in two static concurrent maps that every caller shares until
 * clearCache.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Excel表达式转换器
 * 
 * 功能：将Excel风格的表达式转换为FEL可解析的表达式
 * 
 * 支持的转换：
 * 1. 单个等号比较（Excel风格）-> FEL风格
 *    - KH = "m1"  ->  KH == "m1"
 *    - AMT = 1000 ->  AMT == 1000
 * 2. 布尔值（TRUE/FALSE）-> true/false
 *    - IS_ACTIVE = TRUE -> IS_ACTIVE == true
 * 3. NULL处理 -> null
 *    - 字符串NULL转换为Java null
 * 4. 其他Excel运算符 -> FEL风格
 *    - A = B -> A == B，A <> B -> A != B，a AND b -> a && b，a OR b -> a || b
 * 字符串字面量中的内容保持原样。
 * 
 * 性能优化：
 * - 使用编译后的正则表达式缓存
 * - 转换结果缓存
 * - 避免重复转换
 */
public final class ExcelExpressionConverter {


	// ========== 正则表达式常量 ==========
	// Excel比较运算符（单个=）
	private static final Pattern EXCEL_COMPARISON_PATTERN = Pattern
					.compile("([a-zA-Z_][\\w.]*)" + // 左侧标识符（变量名）
									"\\s*=\\s*" + // 等号（可能有空格）
									"(\"([^\"]*)\"|" + // 双引号字符串
									"'([^']*)')");   // 单引号字符串
	// 数字比较（区分出来优化处理）
	private static final Pattern EXCEL_COMPARISON_NUM_PATTERN = Pattern
								.compile("([a-zA-Z_][\\w.]*)" + // 左侧标识符（变量名）
												"\\s*=\\s*" + // 等号（可能有空格）
												"(\\d+(?:\\.\\d+)?)");   // 数字（整数或小数）
	// 布尔值比较
	private static final Pattern EXCEL_COMPARISON_BOOL_PATTERN = Pattern
		.compile("([a-zA-Z_][\\w.]*)" + // 左侧标识符（变量名）
				"\\s*=\\s*" + // 等号（可能有空格）
				"(TRUE|FALSE)",  // 布尔值（TRUE或FALSE）
			Pattern.CASE_INSENSITIVE);


	// 布尔值常量（大小写不敏感）
	private static final Pattern BOOLEAN_PATTERN = Pattern.compile(
			"\\b(TRUE|FALSE)\\b",
			Pattern.CASE_INSENSITIVE);

	// NULL值常量（大小写不敏感）
	private static final Pattern NULL_PATTERN = Pattern.compile(
			"\\bNULL\\b",
			Pattern.CASE_INSENSITIVE);

	// 字符串字面量（含转义处理）
	private static final Pattern STRING_QUOTE_PATTERN = Pattern.compile(
			"(?<!\\\\)(\"|')" +       // 开引号（前面不是反斜杠）
					"(.*?)" +                // 内容（非贪婪）
					"(?<!\\\\)\\1"           // 闭引号（与开引号相同）
	);

	// 其余的单个等号（不属于 ==, !=, <=, >=）
	private static final Pattern LONE_EQUALS_PATTERN = Pattern.compile("(?<![=!<>])\\s*=(?!=)\\s*");

	// 不等号 <> 与逻辑运算符 AND / OR（紧跟左括号的是函数）
	private static final Pattern EXCEL_OPERATOR_PATTERN = Pattern.compile(
			"<>|\\b(AND|OR)\\b(?!\\()",
			Pattern.CASE_INSENSITIVE);

	// 函数调用（函数名及括号内参数）
	private static final Pattern FUNCTION_PATTERN = Pattern.compile(
			"([a-zA-Z_][\\w.]*)\\s*\\(([^)]+)\\)");

	// 比较运算符检测（避免将FEL风格也转换）
	private static final Pattern FEL_COMPARISON_PATTERN = Pattern.compile(
			"[=!<>]=|" +  // 等于、不等于、小于等于、大于等于
					"\\b(==|!=|<=|>=|<|>)\\b");
	
	// ========== 函数列表（用于变量提取时排除） ==========
	static String[] functions = new String[]{
			"AND", "OR", "IF", "NOT",  // 逻辑函数
			"SUM", "AVG", "MAX", "MIN", "COUNT", "LEN", // 统计函数
			"CONCAT", "SUBSTRING", // 字符串函数
			"ROUND", "ABS", // 数学函数
			"NOW", "TODAY", "YEAR", "MONTH", "DAY" // 日期函数
	};

	// 转换缓存
	private static final Map<String, Boolean> VALIDATED_CACHE = new ConcurrentHashMap<>();
	/**
	 * Maps each input expression to its converted text, including expressions stored unchanged
	 * because needsConversion found nothing to rewrite; entries leave only through clearCache.
	 */
	private static final Map<String, String> CONVERTED_CACHE = new ConcurrentHashMap<>();

	private ExcelExpressionConverter() {
		throw new IllegalStateException(" Utility class, instantiation is not allowed");
	}

	/**
	 * 转换Excel表达式到FEL表达式
	 *
	 * @param excelExpression Excel风格表达式
	 * @return FEL可解析的表达式
	 */
	public static String convert(String excelExpression) {
		// Blank input, null included, is returned as given and never cached; without this check a
		// null would throw at the cache lookup, since ConcurrentHashMap rejects null keys.
		if (StringUtils.isBlank(excelExpression)) {
			return excelExpression;
		}

		// 检查缓存
		if (CONVERTED_CACHE.containsKey(excelExpression)) {
			return CONVERTED_CACHE.get(excelExpression);
		}

		// 如果没有需要转换的内容，直接返回原表达式
		if (!needsConversion(excelExpression)) {
			// Caching the unchanged text lets later calls for the same expression return at the
			// cache lookup without rerunning the pattern checks.
			CONVERTED_CACHE.put(excelExpression, excelExpression);
			return excelExpression;
		}

		// 执行转换
		String result = doConvert(excelExpression);

		// 缓存结果
		CONVERTED_CACHE.put(excelExpression, result);

		return result;
	}

	/**
	 * 批量转换表达式
	 *
	 * @param expressions 表达式列表
	 * @return 转换后的表达式映射
	 */
	public static Map<String, String> convertBatch(Collection<String> expressions) {
		// LinkedHashMap keeps results in the input's iteration order; a duplicate expression ends
		// up as a single entry.
		Map<String, String> results = new LinkedHashMap<>();

		for (String expr : expressions) {
			try {
				String converted = convert(expr);
				results.put(expr, converted);
			} catch (Exception e) {
				// A failure is stored as a message string in place of the converted text, so one
				// bad expression does not stop the rest of the batch.
				results.put(expr,String.format(ResManager.loadKDString("转换失败: %s", "ExcelExpressionConverter_1", "epm-epbs-business"),  e.getMessage()));
			}
		}

		return results;
	}

	/**
	 * 检查表达式是否需要转换
	 */
	public static boolean needsConversion(String expression) {
		// Blank text never needs conversion, and returning here also keeps null out of the cache
		// lookup.
		if (StringUtils.isBlank(expression)) {
			return false;
		}

		// 检查缓存
		if (VALIDATED_CACHE.containsKey(expression)) {
			return VALIDATED_CACHE.get(expression);
		}

		// The four checks run in order and stop at the first hit; for "A >= 1 AND B" the
		// comparison, boolean and NULL checks all fail and the AND match in the last check sets
		// true.
		boolean needs = false;

		try {
			// 检查是否包含Excel风格的比较运算符
			if (containsExcelComparisons(expression)) {
				needs = true;
			}
			// 检查是否包含布尔值
			else if (containsBooleanConstants(expression)) {
				needs = true;
			}
			// 检查是否包含NULL值字面量
			else if (containsNullValues(expression)) {
				needs = true;
			}
			else if (EXCEL_OPERATOR_PATTERN.matcher(expression).find()) {
				needs = true;
			}

			// The answer is cached only when the checks finish; if one throws, true is returned
			// uncached so the full conversion still runs.
			VALIDATED_CACHE.put(expression, needs);

		} catch (Exception e) {
			// 验证出错时，假设需要转换
			needs = true;
		}

		return needs;
	}

	/**
	 * 验证表达式是否有效（可解析）
	 */
	public static boolean validate(String expression) {
		// Returns true whenever convert completes without an exception; the FEL engine is not
		// called here, and a successful call also fills both caches.
		if (StringUtils.isBlank(expression)) {
			return false;
		}

		try {
			// 尝试转换
			convert(expression);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 清空缓存
	 */
	public static void clearCache() {
		// Both maps are cleared together, so a cached needsConversion answer and its converted
		// text go at the same time.
		VALIDATED_CACHE.clear();
		CONVERTED_CACHE.clear();
	}

	/**
	 * 执行具体的转换操作
	 */
	private static String doConvert(String expression) {
		// NULL and boolean words are rewritten first, outside literals, so the comparison step
		// sees lower-case values; for example X = NULL becomes X = null and then X == null.
		String result = expression;

		// 1. 先处理NULL值
		result = outsideLiterals(result, ExcelExpressionConverter::convertNullValues);

		// 2. 处理布尔值常量
		result = outsideLiterals(result, ExcelExpressionConverter::convertBooleanConstants);

		// 3. 处理单个等号比较（核心转换）
		result = convertComparisonOperators(result);

		return result;
	}

	/**
	 * 转换NULL值为null
	 */
	private static String convertNullValues(String expression) {
		// 将独立的NULL单词替换为null
		Matcher matcher = NULL_PATTERN.matcher(expression);
		// The fixed replacement null holds no $ or backslash, so appendReplacement needs no
		// quoting here.
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			matcher.appendReplacement(sb, "null");
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * 转换布尔值常量为小写（FEL期望小写布尔值）
	 */
	private static String convertBooleanConstants(String expression) {
		Matcher matcher = BOOLEAN_PATTERN.matcher(expression);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			// Group 1 keeps the matched word, so True, TRUE and true all become true; the word
			// boundaries leave names such as TRUE_FLAG untouched.
			String booleanValue = matcher.group(1).toLowerCase();
			matcher.appendReplacement(sb, booleanValue);
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * 转换比较运算符：单个=转换为==
	 */
	private static String convertComparisonOperators(String expression) {
		// 先处理字符串比较的情况（KH = "m1" 或 KH = 'm1'）
		String result = expression;

		// 处理字符串比较
		result = convertStringComparisons(result);

		// 处理数字比较
		result = outsideLiterals(result, ExcelExpressionConverter::convertNumberComparisons);

		// 处理布尔值比较
		result = outsideLiterals(result, ExcelExpressionConverter::convertBooleanComparisons);

		// 处理其余的单个等号、<>、AND、OR
		return outsideLiterals(result, ExcelExpressionConverter::convertOtherOperators);
	}

	private static String convertOtherOperators(String expression) {
		// Lone = signs become == before the operator scan, and the lookarounds skip the = inside
		// ==, !=, <= and >=. Trace: A <> 1 or B = C becomes A <> 1 or B == C, then A != 1 || B ==
		// C.
		Matcher matcher = EXCEL_OPERATOR_PATTERN.matcher(LONE_EQUALS_PATTERN.matcher(expression).replaceAll(" == "));
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String op = matcher.group().toUpperCase();
			// Matches are upper-cased so and/or in any case map to && and ||, while <> maps to !=;
			// AND or OR directly followed by ( is not matched, so calls such as AND(a, b) stay
			// intact.
			matcher.appendReplacement(sb, "<>".equals(op) ? "!=" : "AND".equals(op) ? "&&" : "||");
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Applies the conversion to the text between string literals; the literals stay as written.
	 */
	private static String outsideLiterals(String expression, UnaryOperator<String> conversion) {
		// Quoted spans are copied verbatim, and the conversion runs on each gap between them and
		// on the tail, which may be an empty string.
		Matcher matcher = STRING_QUOTE_PATTERN.matcher(expression);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (matcher.find()) {
			// Example: for X = NULL OR Y = "NULL" the conversion sees X = NULL OR Y = and then an
			// empty tail, so only the first NULL becomes null.
			sb.append(conversion.apply(expression.substring(last, matcher.start()))).append(matcher.group());
			last = matcher.end();
		}
		return sb.append(conversion.apply(expression.substring(last))).toString();
	}

	/**
	 * 转换字符串比较：KH = "m1" -> KH == "m1"
	 */
	private static String convertStringComparisons(String expression) {
		// This step runs on the whole text instead of through outsideLiterals, because its pattern
		// must see the quoted value on the right of the =.
		Matcher matcher = EXCEL_COMPARISON_PATTERN.matcher(expression);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String left = matcher.group(1);          // 变量名
			// Group 2 includes the quotes, so KH = 'm1' becomes KH == 'm1'.
			String right = matcher.group(2);         // 字符串值，原样保留

			// 构造FEL表达式
			String replacement = left + " == " + right;
			// quoteReplacement is needed because the value can contain backslashes or "$", which
			// appendReplacement would otherwise treat as escapes or group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * 转换数字比较：KH = 100 -> KH == 100
	 */
	private static String convertNumberComparisons(String expression) {
		// Only unsigned integers or decimals match, so AMT = 12.5 becomes AMT == 12.5, while AMT =
		// -5 is left for the lone-equals replacement in convertOtherOperators.
		Matcher matcher = EXCEL_COMPARISON_NUM_PATTERN.matcher(expression);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String left = matcher.group(1);
			String right = matcher.group(2);

			// 数字直接保留
			String replacement = left + " == " + right;
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * 转换布尔值比较：KH = TRUE -> KH == true
	 */
	private static String convertBooleanComparisons(String expression) {
		Matcher matcher = EXCEL_COMPARISON_BOOL_PATTERN.matcher(expression);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String left = matcher.group(1);
			// The case-insensitive pattern matches either case, and lower-casing keeps the output
			// in the form FEL reads.
			String right = matcher.group(2).toLowerCase(); // 转换为小写

			String replacement = left + " == " + right;
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * 检查是否包含Excel风格的比较（单个=）
	 */
	private static boolean containsExcelComparisons(String expression) {
		// 检查是否包含单个等号且没有被双等号包围
		// 简单的检查方式：查找 = 但不属于 ==, !=, <=, >=
		if (!expression.contains("=")) {
			// With no = there is no comparison; otherwise ==, !=, <= and >= are deleted and any =
			// left over counts, so A >= 1 gives false and A = 1 gives true.
			return false;
		}

		// 使用正则表达式检查是否有单个等号
		Matcher felMatcher = FEL_COMPARISON_PATTERN.matcher(expression);
		// 移除所有FEL风格的比较运算符
		String temp = felMatcher.replaceAll("");

		// 检查剩余的等号
		return temp.contains("=");
	}

	/**
	 * 检查是否包含布尔值常量
	 */
	private static boolean containsBooleanConstants(String expression) {
		// This matches inside quoted literals too, so a literal "TRUE" also marks the expression
		// for conversion even though outsideLiterals later leaves that literal as written.
		return BOOLEAN_PATTERN.matcher(expression).find();
	}

	/**
	 * 检查是否包含NULL值
	 */
	private static boolean containsNullValues(String expression) {
		return NULL_PATTERN.matcher(expression).find();
	}

	/**
	 * 从表达式中提取变量
	 */
	public static Set<String> extractVariables(String expression) {
		// A new mutable set is returned each time; blank input leaves it empty.
		Set<String> variables = new HashSet<>();

		if (StringUtils.isBlank(expression)) {
			return variables;
		}

		// 移除字符串字面量
		String noStrings = expression.replaceAll("(?<!\\\\)(\"|').*?(?<!\\\\)\\1", "");

		// 查找可能的变量名
		Pattern varPattern = Pattern.compile("[a-zA-Z_][\\w.]*");
		// Identifiers start with a letter or underscore and may contain dots, so numbers are
		// skipped; for IF(AMT > 100, "x", KH) the literal goes first and the result is {AMT, KH}.
		Matcher matcher = varPattern.matcher(noStrings);

		while (matcher.find()) {
			String var = matcher.group();
			// 排除函数名和保留字
			if (!isReservedWord(var)) {

				variables.add(var);
			}
		}

		return variables;
	}

	/**
	 * 检查是否为保留字
	 */
	private static boolean isReservedWord(String word) {
		// Upper-casing makes the check case-insensitive, so if, True and pi all count as reserved.
		String upper = word.toUpperCase();
		// 检查函数列表
		for (String func : functions) {
			if (func.equals(upper)) {
				return true;
			}
		}

		// 检查逻辑值
		if ("TRUE".equals(upper) || "FALSE".equals(upper) || "NULL".equals(upper)) {
			return true;
		}
		// 检查数学常量
		if ("PI".equals(upper) || "E".equals(upper)) {
			// Identifiers spelled PI or E in any case are left out of the variable set as well.
			return true;
		}

		return false;
	}

	/**
	 * 转换结果包装类
	 */
	public static class ConversionResult {
		/**
		 * Holder whose fields are set once in the constructor; the variables set is kept by
		 * reference as passed.
		 */
		private final String original;
		private final String converted;
		private final boolean wasConverted;
		private final Set<String> variables;

		public ConversionResult(String original, String converted, boolean wasConverted, Set<String> variables) {
			this.original = original;
			this.converted = converted;
			this.wasConverted = wasConverted;
			this.variables = variables;
		}

		public String getOriginal() {
			return original;
		}

		public String getConverted() {
			return converted;
		}

		public boolean isWasConverted() {
			return wasConverted;
		}

		public Set<String> getVariables() {
			return variables;
		}
	}

	/**
	 * 转换并返回详细信息
	 */
	public static ConversionResult convertWithInfo(String excelExpression) {
		String original = excelExpression;
		String converted = convert(excelExpression);
		// wasConverted is true only when the converted text differs from the input, so an
		// expression served unchanged from the cache reports false.
		boolean wasConverted = !original.equals(converted);
		// Variables come from the converted text; the lower-case true, false and null it may
		// contain are still excluded because isReservedWord upper-cases each word.
		Set<String> variables = extractVariables(converted);

		return new ConversionResult(original, converted, wasConverted, variables);
	}
}
