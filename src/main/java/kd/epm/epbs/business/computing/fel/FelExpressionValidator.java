/*
 * Checks a user-written formula and returns the first failure found as a ValidationResult with a
 * localized message. validateExpression first blanks the text inside string literals. It then runs
 * the local checks in a fixed order: allowed variables and legal characters, then operator
 * placement, then bracket balance. Only when all of these pass is the untouched expression sent to
 * the script service for a full syntax check. The checks share no state, and each stops at its
 * first problem, so a later check never sees an expression an earlier one rejected.
 */
package kd.epm.epbs.business.computing.fel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.mservice.helper.BizModelScriptServiceHelper;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 表达式有效性校验
 */
public class FelExpressionValidator {

	/**
	 * Characters that start an operator; '(' and ')' are not in the set, so isOperator never
	 * treats a bracket as an operator.
	 */
	private static final Set<Character> OPERATORS = new HashSet<>(Arrays.asList('+', '-', '*', '/', '&', '|', '>', '<', '=', '!'));

	private static final Set<String> TWO_CHAR_OPERATORS = new HashSet<>(Arrays.asList(">=", "<=", "==", "!=", "&&", "||"));

	private static final Set<String> FUNCTIONS = new HashSet<>(Arrays.asList("IF", "SUM", "AVG", "MAX", "MIN"));

	/**
	 * Matches identifiers that begin with a letter and skips the five upper-case function names as
	 * whole words; for IF(a>1,b,c) it yields a, b and c, while a lower-case if counts as a
	 * variable.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\b(?!IF\\b|SUM\\b|AVG\\b|MAX\\b|MIN\\b)[a-zA-Z][a-zA-Z0-9_]*\\b");

	/**
	 * Accepts any whitespace through \s, whereas isLegalChar accepts only the plain space.
	 */
	private static final Pattern LEGAL_CHARS_PATTERN = Pattern.compile("[a-zA-Z0-9+\\-*/()=<>&|!\\[\\],\"' .\\s]*");

	private static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");

	public static ValidationResult validateExpression(String expression, Set<String> variables) {

		// 检查空表达式
		if (expression == null || expression.trim().isEmpty()) {
			return new ValidationResult(false, ResManager.loadKDString("表达式不能为空。", "FelExpressionValidator_1", "epm-epbs-business"));
		}

		// The local checks see string literals as their quotes only, so their content is free.
		String bare = removeQuotedStrings(expression);

		// 验证变量和字符合法性
		ValidationResult charResult = validateVariablesAndCharacterLegality(bare, variables);
		if (!charResult.isValid()) {
			return charResult;
		}

		// 验证运算符使用
		ValidationResult operatorResult = validateOperatorUsage(bare);
		if (!operatorResult.isValid()) {
			return operatorResult;
		}

		// 验证括号匹配
		ValidationResult bracketResult = validateBracketMatching(bare);
		if (!bracketResult.isValid()) {
			return bracketResult;
		}

		// The service gets the original expression with its literals, and the message of its
		// KDBizException becomes the failure message.
		try {
			// 调用脚本服务进行语法校验
			BizModelScriptServiceHelper.validate(expression);
		} catch (KDBizException e) {
			// 捕获校验异常并返回失败结果
			return new ValidationResult(false, e.getMessage());
		}

		return new ValidationResult(true, ResManager.loadKDString("表达式校验通过", "FelExpressionValidator_2", "epm-epbs-business"));
	}

	private static ValidationResult validateVariablesAndCharacterLegality(String expression, Set<String> variables) {
		// 进行变量是否是允许变量的校验，且检验结果不能为空
		String expressionWithoutVariables = expression;
		// Variables are found on the blanked text, so a formula made only of numbers and literals
		// fails here.
		Set<String> expressionVariables = extractVariables(expression);
		if (expressionVariables.isEmpty()) {
			return new ValidationResult(false, ResManager.loadKDString("至少包含一个变量。", "FelExpressionValidator_3", "epm-epbs-business"));
		}
		// The names come from a HashSet, so when several are not allowed, the one reported depends
		// on iteration order.
		for (String var : expressionVariables) {
			if (!variables.contains(var)) {
				return new ValidationResult(false,
						String.format(ResManager.loadKDString("变量校验失败，变量 “%s” 不在允许的变量列表中", "FelExpressionValidator_4", "epm-epbs-business"), var));
			}
		}

		// 移除变量
		List<String> sortedVariables = new ArrayList<>(expressionVariables);
		// The \b anchors make each removal match whole words only, so removing x leaves xy
		// untouched.
		sortedVariables.sort((a, b) -> b.length() - a.length()); // 长的在前，短的在后
		for (String var : sortedVariables) {
			expressionWithoutVariables = expressionWithoutVariables.replaceAll("\\b" + Pattern.quote(var) + "\\b", "");
		}

		// Letters remain legal here, because function names such as IF are not removed with the
		// variables.
		if (!LEGAL_CHARS_PATTERN.matcher(expressionWithoutVariables).matches()) {
			StringBuilder illegalChars = new StringBuilder();
			// Lists each illegal character once, in order of first appearance; for a#b$#c the
			// message shows #$.
			for (char c : expressionWithoutVariables.toCharArray()) {
				if (!isLegalChar(c) && illegalChars.indexOf(String.valueOf(c)) == -1) {
					illegalChars.append(c);
				}
			}
			return new ValidationResult(false, String.format(ResManager.loadKDString(
					"字符合法性校验不通过，公式中包含非法字符: %s，公式中只能包含合法的字符，如变量、数字、运算符，不能出现非法字符，请修改。", "FelExpressionValidator_5",
					"epm-epbs-business"), illegalChars));
		}
		return new ValidationResult(true, "");
	}

	/**
	 * 合法字符判断
	 * 
	 * @param c 待判断字符
	 * @return true 表示合法字符
	 */
	private static boolean isLegalChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "+-*/()=<>&|![],\"' .".indexOf(c) >= 0;
	}

	/**
	 * Public entry point that blanks literals itself, so it takes the raw expression; empty input
	 * gives an empty set.
	 */
	public static Set<String> extractVariables(String expression) {
		Set<String> variables = new HashSet<>(16);
		if (StringUtils.isEmpty(expression)) {
			return variables;
		}

		// 先移除字符串字面量，避免将其中的内容识别为变量
		String processedExpression = removeQuotedStrings(expression);

		Matcher matcher = VARIABLE_PATTERN.matcher(processedExpression);
		while (matcher.find()) {
			String var = matcher.group();
			// 排除数字
			if (!DIGIT_PATTERN.matcher(var).matches()) {
				variables.add(var);
			}
		}
		return variables;
	}

	/**
	 * 将带引号字符串中的内容替换为空格，保留引号和转义字符
	 * 
	 * @param expression 原始表达式
	 * @return 替换后的表达式
	 */
	private static String removeQuotedStrings(String expression) {
		// Each input character yields exactly one output character, so positions line up with the
		// input; a+"x y" becomes a+"   ".
		StringBuilder result = new StringBuilder();
		boolean inQuotes = false;
		char quoteChar = '\0';

		// An unclosed quote blanks everything up to the end of the text.
		for (int i = 0; i < expression.length(); i++) {
			char c = expression.charAt(i);

			if (!inQuotes) {
				if (c == '"' || c == '\'') {
					inQuotes = true;
					quoteChar = c;
					result.append(c);
				} else {
					result.append(c);
				}
			} else {
				if (c == quoteChar) {
					inQuotes = false;
					result.append(c);
				} else if (c == '\\' && i + 1 < expression.length()) {
					// 处理转义字符
					result.append(c);
					// Copying the escaped character unchanged keeps an escaped quote from closing
					// the literal.
					result.append(expression.charAt(i + 1));
					i++;
				} else {
					result.append(' ');
				}
			}
		}

		return result.toString();
	}

	private static ValidationResult validateOperatorUsage(String expression) {
		char[] chars = expression.toCharArray();
		final int len = chars.length;
		for (int i = 0; i < len; i++) {
			char c = chars[i];

			if (isOperator(c)) {
				// >=, <=, ==, !=, && and || are checked as one operator.
				int width = i + 1 < len && TWO_CHAR_OPERATORS.contains("" + c + chars[i + 1]) ? 2 : 1;
				ValidationResult result = validateSingleOperator(chars, i, width, c, len);
				if (!result.isValid()) {
					return result;
				}
				// Skips the second character of a two-character operator; for a>=b the scan moves
				// from '>' at 1 straight to b at 3.
				i += width - 1;
			}
		}
		return new ValidationResult(true, "");
	}

	private static ValidationResult validateSingleOperator(char[] chars, int index, int width, char operator, int len) {
		// Only '-' and '!' may start the text, as unary operators. They skip the neighbour checks
		// below, as they do after '(', ',' or another operator.
		if (index == 0 && operator != '-' && operator != '!') {
			return new ValidationResult(false,
					String.format(ResManager.loadKDString("表达式开头不能是运算符 “%s”，请修改。", "FelExpressionValidator_6", "epm-epbs-business"), operator));
		}
		// This only catches an operator at the very last index; in "a+ " the next-character check
		// is skipped as well, and the trimmed check in validateBracketMatching reports it.
		if (index + width - 1 == len - 1) {
			return new ValidationResult(false,
					String.format(ResManager.loadKDString("表达式结尾不能是运算符 “%s”，请修改。", "FelExpressionValidator_7", "epm-epbs-business"), operator));
		}

		// prevIndex skips whitespace, unlike the consecutive-operator check, which looks only at
		// the adjacent character; so a+ *b passes that check but fails the previous-character
		// check, because '+' is not an operand.
		int prevIndex = findNonSpaceIndexBackward(chars, index - 1);
		// In a*-b the '-' follows '*', so it is unary; a--b also passes these local checks.
		boolean unary = width == 1 && (operator == '-' || operator == '!')
				&& (prevIndex < 0 || chars[prevIndex] == '(' || chars[prevIndex] == ',' || isOperator(chars[prevIndex]));

		// 检查连续运算符
		if (index > 0 && isOperator(chars[index - 1]) && !unary && chars[index - 1] != '(' && operator != ')') {
			return new ValidationResult(false, String.format(
					ResManager.loadKDString("不能连续使用运算符 '%1$s' 和 '%2$s'，请修改。", "FelExpressionValidator_8", "epm-epbs-business"), chars[index - 1], operator));
		}

		// 查找前后实际的操作数（跳过中间的空格）
		if (index > 0 && index < len - 1) {
			// prevIndex and nextIndex are -1 or len when only whitespace lies on that side. Those results skip
			// the checks below.
			int nextIndex = findNonSpaceIndexForward(chars, index + width);

			// 检查前一个字符
			if (prevIndex >= 0 && !unary && !isValidPrevForOperator(chars[prevIndex]) && operator != '(') {
				return new ValidationResult(false, String.format(
						ResManager.loadKDString("运算符 '%1$s' 前面必须是变量、数字或右括号，当前是 '%2$s'，请修改。", "FelExpressionValidator_9", "epm-epbs-business"),
						operator, chars[prevIndex]));
			}

			// 检查后一个字符
			if (nextIndex < len && !isValidNextForOperator(chars[nextIndex]) && chars[nextIndex] != '-' && chars[nextIndex] != '!'
					&& operator != ')') {
				// A following '-' or '!' is exempt so that a unary operator may come next, as in
				// a*!b.
				return new ValidationResult(false, String.format(
						ResManager.loadKDString("运算符 '%1$s' 后面必须是变量、数字或左括号，当前是 '%2$s'，请修改。", "FelExpressionValidator_10", "epm-epbs-business"),
						operator, chars[nextIndex]));
			}
		}

		return new ValidationResult(true, "");
	}

	/**
	 * 向后查找非空格字符的索引
	 * 
	 * @param chars      字符数组
	 * @param startIndex 开始查找的索引
	 * @return 找到的非空格字符索引，如果找不到返回-1
	 */
	private static int findNonSpaceIndexBackward(char[] chars, int startIndex) {
		for (int i = startIndex; i >= 0; i--) {
			// Character.isWhitespace also skips tabs and line breaks, not only spaces.
			if (!Character.isWhitespace(chars[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 向前查找非空格字符的索引
	 * 
	 * @param chars      字符数组
	 * @param startIndex 开始查找的索引
	 * @return 找到的非空格字符索引，如果找不到返回字符数组长度
	 */
	private static int findNonSpaceIndexForward(char[] chars, int startIndex) {
		for (int i = startIndex; i < chars.length; i++) {
			if (!Character.isWhitespace(chars[i])) {
				return i;
			}
		}
		return chars.length;
	}

	/**
	 * Quotes count as operands, which is why blanked literals keep them: a=="x" passes.
	 */
	private static boolean isValidOperand(char c) {
		return Character.isLetterOrDigit(c) || c == '"' || c == '\'';
	}

	private static boolean isValidPrevForOperator(char c) {
		return isValidOperand(c) || c == ')' || c == '"';
	}

	private static boolean isValidNextForOperator(char c) {
		return isValidOperand(c) || c == '(' || c == '"';
	}

	private static boolean isOperator(char c) {
		return OPERATORS.contains(c);
	}

	private static ValidationResult validateBracketMatching(String expression) {
		// Brackets inside literals were blanked, so a string such as "(" does not affect the
		// count.
		int bracketCount = 0;

		for (char c : expression.toCharArray()) {
			if (c == '(') {
				bracketCount++;
			} else if (c == ')') {
				bracketCount--;
				// Failing as soon as the count drops below zero rejects )a( even though its totals
				// match.
				if (bracketCount < 0) {
					return new ValidationResult(false, ResManager.loadKDString("表达式括号匹配校验不通过，括号数量不成对，请修改。", "FelExpressionValidator_15", "epm-epbs-business"));
				}
			}
		}

		if (bracketCount != 0) {
			return new ValidationResult(false, ResManager.loadKDString("表达式括号匹配校验不通过，括号数量不成对，请修改。", "FelExpressionValidator_15", "epm-epbs-business"));
		}

		// 检查表达式是否以运算符结尾
		String trimmedExpr = expression.trim();
		// Compares the trimmed text, so it catches an operator followed only by spaces.
		if (!trimmedExpr.isEmpty() && isOperator(trimmedExpr.charAt(trimmedExpr.length() - 1)) && trimmedExpr.charAt(trimmedExpr.length() - 1) != ')') {
			return new ValidationResult(false, ResManager.loadKDString("表达式不能以运算符结尾，请修改。", "FelExpressionValidator_16", "epm-epbs-business"));
		}

		return new ValidationResult(true, "");
	}

	/**
	 * 校验结果封装类
	 */
	public static class ValidationResult {

		private final boolean valid;

		private final String message;

		/**
		 * Intermediate checks pass with an empty message; only the final success carries localized
		 * text.
		 */
		public ValidationResult(boolean valid, String message) {
			this.valid = valid;
			this.message = message;
		}

		public boolean isValid() {
			return valid;
		}

		public String getMessage() {
			return message;
		}
	}
}
