/*
 * Checks formula expressions and infers the data type each one yields. validate is the entry
 * point: it caches one ValidationResult per exact expression string and otherwise runs
 * validateExpressionWithType. That method applies, in order, parenthesis balance, quote pairing, a
 * token pass (tokenize, then adjacency and per-token checks) and a regex pass over function calls,
 * and stops at the first failure. Function arguments are split at top-level commas, and each
 * compound argument is fed back through validateExpressionWithType, so nested calls are checked
 * recursively without the cache. Only an expression that passes every stage gets a return type,
 * taken mainly from the first function name found or from the operators present; extractVariables
 * reuses the tokenizer to list referenced names.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.enums.epdm.DataModelFieldDataTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * Every method is static and the only shared state is the result cache, so callers use the class
 * directly and share cached results across the whole JVM.
 */
public class ExpressionValidator {
    
    /**
     * Finds NAME( with optional whitespace before the parenthesis; group 1 is the name and the
     * match ends just after '(', which validateFunctionCalls relies on to locate the opening
     * parenthesis. Because whitespace is allowed, infix text such as 'x) AND (y' also matches on
     * AND, and the pattern by itself does not exclude matches inside string literals.
     */
    private static final Pattern FUNCTION_CALL_PATTERN = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");
    
    // ISHIERARCHY 参数(6)层级关系的合法取值: B=明细, C=直接下级, D=下级, H=下级含自己
    private static final java.util.Set<String> ISHIERARCHY_VALID_RELATIONS = new HashSet<>(Arrays.asList(
        "B", "C", "D", "H"
    ));
    
    /**
     * Whitelist of callable names, compared after upper-casing, so 'len(x)' is accepted.
     * validateFunctionCalls rejects any other NAME(, and checkTokenAdjacency uses this set only to
     * choose the wording of its message.
     */
    private static final Set<String> SUPPORTED_FUNCTIONS = new HashSet<>(Arrays.asList(
            "AND", "OR",
            "LEN", "COLASMD", "CONCAT", "CONCATENATE", "LEFT", "RIGHT", "MID", "SUBSTRING",
            "TRIM", "LOWER", "UPPER", "FIND", "REPLACE", "REPLACEB", "SUBSTITUTE",
            "ROUND", "ROUNDUP", "ROUNDDOWN", "ADD", "SUBTRACT", "MULTIPLY", "DIVIDE", "ABS", "NOW", "TODAY",
            "YEAR", "MONTH", "DAY",
            "CURRMEMBER","ISHIERARCHY"
    ));
    
    // 逻辑运算符集合
    private static final Set<String> LOGICAL_OPERATORS = new HashSet<>(Arrays.asList(
            "AND", "OR"
    ));
    
    // 比较运算符集合
    private static final Set<String> COMPARISON_OPERATORS = new HashSet<>(Arrays.asList(
            "=", "==", "!=", "<>", ">", "<", ">=", "<="
    ));
    
    // 算术运算符集合
    private static final Set<String> ARITHMETIC_OPERATORS = new HashSet<>(Arrays.asList(
            "+", "-", "*", "/", "%"
    ));
    
    /**
     * Every operator an OPERATOR token may carry, filled in the static block from the comparison
     * and arithmetic sets plus '&&', '||' and '!'. The tokenizer also emits '^', '~', '&' and '|'
     * as operators, and these fail validateOperator because they are absent here.
     */
    private static final Set<String> ALL_OPERATORS = new HashSet<>();
    
    /**
     * Keyed by the exact string passed to validate, before trimming, so ' a+b' and 'a+b' are
     * separate entries. Valid and invalid results are both stored and stay until clearCache; the
     * ConcurrentHashMap lets concurrent callers share them.
     */
    private static final Map<String, ValidationResult> VALIDATION_CACHE = new ConcurrentHashMap<>();
    
    /**
     * Upper-case function name to {min, max} parameter count, where a max of -1 means no upper
     * bound; read by checkFunctionParameters.
     */
    private static final Map<String, int[]> FUNCTION_PARAM_REQUIREMENTS = new HashMap<>();
    
    /**
     * Upper-case function name to the result type reported when that name is the first call found
     * in an expression.
     */
    private static final Map<String, DataModelFieldDataTypeEnum> FUNCTION_RETURN_TYPES = new HashMap<>();
    
    static {
        // 初始化全部运算符集合
        ALL_OPERATORS.addAll(COMPARISON_OPERATORS);
        ALL_OPERATORS.addAll(ARITHMETIC_OPERATORS);
        ALL_OPERATORS.add("&&");
        ALL_OPERATORS.add("||");
        ALL_OPERATORS.add("!");
        
        // 初始化函数参数要求 [最小参数个数, 最大参数个数(-1表示无限制)]
        FUNCTION_PARAM_REQUIREMENTS.put("IF", new int[]{3, 3});
        // As functions, AND and OR need at least one argument and accept any number, e.g. AND(a >
        // 1, b, c).
        FUNCTION_PARAM_REQUIREMENTS.put("AND", new int[]{1, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("OR", new int[]{1, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("NOT", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("ROUND", new int[]{2, 2});
        FUNCTION_PARAM_REQUIREMENTS.put("ROUNDUP", new int[]{2, 2});
        FUNCTION_PARAM_REQUIREMENTS.put("ROUNDDOWN", new int[]{2, 2});
        FUNCTION_PARAM_REQUIREMENTS.put("ADD", new int[]{2, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("SUBTRACT", new int[]{2, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("MULTIPLY", new int[]{2, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("DIVIDE", new int[]{2, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("REPLACEB", new int[]{4, 4});
        FUNCTION_PARAM_REQUIREMENTS.put("ABS", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("COLASMD", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("LEN", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("CONCAT", new int[]{1, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("CONCATENATE", new int[]{1, -1});
        FUNCTION_PARAM_REQUIREMENTS.put("LEFT", new int[]{1, 2});
        FUNCTION_PARAM_REQUIREMENTS.put("RIGHT", new int[]{1, 2});
        FUNCTION_PARAM_REQUIREMENTS.put("MID", new int[]{3, 3});
        FUNCTION_PARAM_REQUIREMENTS.put("SUBSTRING", new int[]{2, 3});
        FUNCTION_PARAM_REQUIREMENTS.put("TRIM", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("LOWER", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("UPPER", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("FIND", new int[]{2, 3});
        FUNCTION_PARAM_REQUIREMENTS.put("REPLACE", new int[]{4, 4});
        FUNCTION_PARAM_REQUIREMENTS.put("SUBSTITUTE", new int[]{3, 4});
        FUNCTION_PARAM_REQUIREMENTS.put("NOW", new int[]{0, 0});  // 无参数
        FUNCTION_PARAM_REQUIREMENTS.put("TODAY", new int[]{0, 0}); // 无参数
        FUNCTION_PARAM_REQUIREMENTS.put("YEAR", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("MONTH", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("DAY", new int[]{1, 1});
        FUNCTION_PARAM_REQUIREMENTS.put("CURRMEMBER", new int[]{1, 1});
        // ISHIERARCHY takes exactly six arguments; checkFunctionParameters also checks the sixth
        // against ISHIERARCHY_VALID_RELATIONS.
        FUNCTION_PARAM_REQUIREMENTS.put("ISHIERARCHY", new int[]{6, 6});
        
        // 初始化函数返回类型映射
        // 文本类型函数
        FUNCTION_RETURN_TYPES.put("LOWER", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("TRIM", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("UPPER", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("CONCATENATE", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("LEFT", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("MID", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("REPLACE", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("RIGHT", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("SUBSTITUTE", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("CURRMEMBER", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("ISHIERARCHY", DataModelFieldDataTypeEnum.VARCHAR);
        
        // 数值类型函数
        FUNCTION_RETURN_TYPES.put("LEN", DataModelFieldDataTypeEnum.INTEGER);
        FUNCTION_RETURN_TYPES.put("FIND", DataModelFieldDataTypeEnum.INTEGER);
        FUNCTION_RETURN_TYPES.put("ABS", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("ROUND", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("ROUNDUP", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("ROUNDDOWN", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("ADD", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("SUBTRACT", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("MULTIPLY", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("DIVIDE", DataModelFieldDataTypeEnum.DECIMAL);
        FUNCTION_RETURN_TYPES.put("COLASMD", DataModelFieldDataTypeEnum.DECIMAL);
        
        // 逻辑类型函数
        FUNCTION_RETURN_TYPES.put("IF", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("AND", DataModelFieldDataTypeEnum.VARCHAR);
        FUNCTION_RETURN_TYPES.put("OR", DataModelFieldDataTypeEnum.VARCHAR);
        
        // 时间类型函数
        FUNCTION_RETURN_TYPES.put("NOW", DataModelFieldDataTypeEnum.DATETIME);
        FUNCTION_RETURN_TYPES.put("TODAY", DataModelFieldDataTypeEnum.DATETIME);
        // The date-part extractors yield INTEGER, unlike NOW and TODAY, which yield DATETIME.
        FUNCTION_RETURN_TYPES.put("YEAR", DataModelFieldDataTypeEnum.INTEGER);
        FUNCTION_RETURN_TYPES.put("MONTH", DataModelFieldDataTypeEnum.INTEGER);
        FUNCTION_RETURN_TYPES.put("DAY", DataModelFieldDataTypeEnum.INTEGER);
    }
    
    /**
     * Blank or null input is rejected before the cache is touched, so it is never stored.
     * Otherwise a cached result is returned as is, and an expression seen for the first time is
     * analysed once and stored, so repeated calls with the same text skip the full analysis.
     */
    public static ValidationResult validate(String expression) {
        if (StringUtils.isBlank(expression)) {
            return new ValidationResult(false, ResManager.loadKDString("表达式为空","ExpressionValidator_1",
                    "epm-epbs-business"));
        }
        
        if (VALIDATION_CACHE.containsKey(expression)) {
            return VALIDATION_CACHE.get(expression);
        }
        
        ValidationResult result = validateExpressionWithType(expression);
        VALIDATION_CACHE.put(expression, result);
        return result;
    }

    /**
     * Returns the message of the cached result, running validate first when the expression has not
     * been seen yet. A valid expression's result is built with a null message.
     */
    public static String getErrorMessage(String expression) {
        if (StringUtils.isBlank(expression)) {
            return ResManager.loadKDString("表达式为空","ExpressionValidator_1",
                    "epm-epbs-business");
        }
        
        if (!VALIDATION_CACHE.containsKey(expression)) {
            validate(expression);
        }
        
        // After validate the entry exists unless clearCache ran in between, in which case null is
        // returned.
        ValidationResult result = VALIDATION_CACHE.get(expression);
        return result != null ? result.getErrorMessage() : null;
    }

    /**
     * Drops every cached result, so later validate calls recompute from scratch.
     */
    public static void clearCache() {
        VALIDATION_CACHE.clear();
    }
    
    /**
     * Stages run in a fixed order and the first failing one decides the message: 'LEN(a' fails at
     * the parenthesis stage as a missing right parenthesis before any function check, and the
     * function checks depend on balanced parentheses. The return type is computed only for
     * expressions that pass every stage. Also called recursively from isValidParameter for
     * compound arguments, which bypasses the cache.
     */
    private static ValidationResult validateExpressionWithType(String expression) {
        // Because of this trim, token start positions in messages are offsets into the trimmed
        // text.
        String expr = expression.trim();
        
        ValidationResult parenResult = checkParentheses(expr);
        if (parenResult.isInvalid()) {
            return parenResult;
        }
        
        // checkParentheses already fails on a quote that skipStringLiteral cannot close; this pass
        // checks quote parity over the whole text and has separate messages for single and double
        // quotes.
        ValidationResult quoteResult = checkStringQuotes(expr);
        if (quoteResult.isInvalid()) {
            return quoteResult;
        }
        
        // The token pass runs before the function checks, so stray characters and missing
        // operators are reported before argument counts.
        ValidationResult lexResult = validateLexicalStructure(expr);
        if (lexResult.isInvalid()) {
            return lexResult;
        }
        
        // Function checks work on the raw text through the regex, independently of the tokens.
        ValidationResult functionResult = validateFunctionCalls(expr);
        if (functionResult.isInvalid()) {
            return functionResult;
        }
        
        DataModelFieldDataTypeEnum returnType = getExpressionReturnType(expr);
        
        return new ValidationResult(true, null, returnType);
    }
    
    /**
     * Picks a type by precedence. The first NAME( match anywhere wins, so '1 + LEN(x)' is INTEGER.
     * Next, a single quoted literal spanning the whole text is VARCHAR. Next, any operator
     * character hands off to inferOperatorReturnType. Then come literal, number and boolean
     * shapes, and anything else, such as a bare field name, is VARCHAR.
     */
    private static DataModelFieldDataTypeEnum getExpressionReturnType(String expression) {
        String expr = expression.trim();
        
        Matcher matcher = FUNCTION_CALL_PATTERN.matcher(expr);
        if (matcher.find()) {
            // Only the first match decides: in 'ROUND(LEN(a), 2)' that is ROUND, giving DECIMAL.
            String functionName = matcher.group(1).toUpperCase();
            return getFunctionReturnType(functionName);
        }
        
        // skipStringLiteral must stop exactly at the last index, so 'a' + 'b' does not count: its
        // first literal closes at index 2, and the text falls through to the operator branch,
        // which reports DECIMAL because of '+'.
        if ((expr.startsWith("\"") || expr.startsWith("'")) && skipStringLiteral(expr, 0) == expr.length() - 1) {
            return DataModelFieldDataTypeEnum.VARCHAR;
        }
        
        if (containsOperators(expr)) {
            return inferOperatorReturnType(expr);
        }
        
        // isStringLiteral compares only the first and last characters, which is why the stricter
        // whole-literal check runs first.
        if (isStringLiteral(expr)) {
            return DataModelFieldDataTypeEnum.VARCHAR;
        }
        
        if (isNumber(expr)) {
            return DataModelFieldDataTypeEnum.DECIMAL;
        }
        
        if (isBooleanConstant(expr)) {
            return DataModelFieldDataTypeEnum.BOOLEAN;
        }
        
        return DataModelFieldDataTypeEnum.VARCHAR;
    }
    
    /**
     * Upper-cases again so callers may pass any case. A name absent from FUNCTION_RETURN_TYPES,
     * such as CONCAT or SUBSTRING, yields VARCHAR.
     */
    private static DataModelFieldDataTypeEnum getFunctionReturnType(String functionName) {
        DataModelFieldDataTypeEnum returnType = FUNCTION_RETURN_TYPES.get(functionName.toUpperCase());
        if (returnType != null) {
            return returnType;
        }
        
        // 未知函数默认返回VARCHAR类型
        return DataModelFieldDataTypeEnum.VARCHAR;
    }
    
    /**
     * Uses plain substring tests on the whole text, quoted parts included. Comparison operators
     * take priority, then ' AND ', ' OR ' or a leading 'NOT ', then arithmetic: 'a * b >= 0' is
     * BOOLEAN because '>=' is found before '*' is considered, while 'a * b' is DECIMAL. Every
     * comparison gives the same answer, so the HashSet's iteration order does not matter.
     */
    private static DataModelFieldDataTypeEnum inferOperatorReturnType(String expression) {
        for (String op : COMPARISON_OPERATORS) {
            if (expression.contains(op)) {
                return DataModelFieldDataTypeEnum.BOOLEAN;
            }
        }
        
        String upperExpr = expression.toUpperCase();
        if (upperExpr.contains(" AND ") || upperExpr.contains(" OR ") || upperExpr.startsWith("NOT ")) {
            return DataModelFieldDataTypeEnum.BOOLEAN;
        }
        
        for (String op : ARITHMETIC_OPERATORS) {
            if (expression.contains(op)) {
                return DataModelFieldDataTypeEnum.DECIMAL;
            }
        }
        
        return DataModelFieldDataTypeEnum.VARCHAR;
    }
    

    
    /**
     * Counts parentheses outside string literals, left to right. A balance that goes negative
     * fails at once, so '(a))' fails at its last character; a positive balance at the end, as in
     * '((a)', means a missing right parenthesis. A quote whose literal never closes fails here
     * with the generic mismatched-quote message.
     */
    private static ValidationResult checkParentheses(String expression) {
        int balance = 0;
        Stack<Integer> openParens = new Stack<>();
        
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            
            if (c == '"' || c == '\'') {
                // Jumps to the closing quote, and the loop's i++ then resumes just after it, so
                // parentheses inside a literal such as ')(' are ignored.
                i = skipStringLiteral(expression, i);
                if (i < 0) {
                    return new ValidationResult(false, ResManager.loadKDString("字符串引号不匹配",
                            "ExpressionValidator_2", "epm-epbs-business"));
                }
                continue;
            }
            
            if (c == '(') {
                balance++;
                openParens.push(i);
            } else if (c == ')') {
                balance--;
                if (balance < 0) {
                    return new ValidationResult(false, ResManager.loadKDString("多余的右括号",
                            "ExpressionValidator_3", "epm-epbs-business"));
                }
                openParens.pop();
            }
        }
        
        if (balance > 0) {
            return new ValidationResult(false, ResManager.loadKDString("缺少右括号",
                    "ExpressionValidator_4", "epm-epbs-business"));
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Returns the index of the quote that closes the literal opened at start, or -1 if none does.
     * A backslash skips the next character, so in 'it\'s' the escaped quote at index 4 is passed
     * over and 6 is returned. A quote of the other kind, such as an apostrophe inside a
     * double-quoted literal, does not close it.
     */
    private static int skipStringLiteral(String expression, int start) {
        char quoteChar = expression.charAt(start);
        for (int i = start + 1; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == '\\') {
                i++;
                continue;
            }
            if (c == quoteChar) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Reports whether position falls inside a literal by toggling quote state over the characters
     * before it. A quote toggles only its own kind, and only while the other kind is closed, and a
     * backslash skips the next character. For LEN(x) wrapped in double quotes, the LEN match at
     * index 1 is inside, so validateFunctionCalls ignores it.
     */
    private static boolean isInsideString(String expression, int position) {
        boolean inDoubleQuote = false;
        boolean inSingleQuote = false;
        
        for (int i = 0; i < position; i++) {
            char c = expression.charAt(i);
            
            if (c == '\\') {
                i++;
                continue;
            }
            
            if (c == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote;
            } else if (c == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote;
            }
        }
        
        return inDoubleQuote || inSingleQuote;
    }
    
    /**
     * Checks quote parity over the whole text with the same toggling rules as isInsideString; a
     * backslash skips the next character even outside literals. An unclosed single quote is
     * reported ahead of an unclosed double quote.
     */
    private static ValidationResult checkStringQuotes(String expression) {
        boolean inSingleQuote = false;
        boolean inDoubleQuote = false;
        
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            
            if (c == '\\') {
                i++;
                continue;
            }
            
            if (c == '\'') {
                if (!inDoubleQuote) {
                    inSingleQuote = !inSingleQuote;
                }
            } else if (c == '"') {
                if (!inSingleQuote) {
                    inDoubleQuote = !inDoubleQuote;
                }
            }
        }
        
        if (inSingleQuote) {
            return new ValidationResult(false, ResManager.loadKDString("单引号字符串未闭合",
                    "ExpressionValidator_5", "epm-epbs-business"));
        }
        
        if (inDoubleQuote) {
            return new ValidationResult(false, ResManager.loadKDString("双引号字符串未闭合",
                    "ExpressionValidator_6", "epm-epbs-business"));
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Adjacency checks run over the full token list first, so a bad pair anywhere in the text is
     * reported before any per-token problem. Then each identifier and operator token is validated
     * on its own, and the first UNKNOWN token fails with its character and its offset in the
     * trimmed expression.
     */
    private static ValidationResult validateLexicalStructure(String expression) {
        List<Token> tokens = tokenize(expression);
        
        ValidationResult adjacencyResult = checkTokenAdjacency(tokens);
        if (adjacencyResult.isInvalid()) {
            return adjacencyResult;
        }
        
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            
            switch (token.type) {
                case IDENTIFIER:
                    ValidationResult idResult = validateIdentifier(token.value, i, tokens);
                    if (idResult.isInvalid()) {
                        return idResult;
                    }
                    break;
                case OPERATOR:
                    ValidationResult opResult = validateOperator(token.value, i, tokens);
                    if (opResult.isInvalid()) {
                        return opResult;
                    }
                    break;
                case UNKNOWN:
                    // Characters such as '#', '[' or ';' become UNKNOWN tokens, as does the
                    // opening quote of a literal that never closes.
                    return new ValidationResult(false,
                            String.format(ResManager.loadKDString("存在不支持的字符: '%s' 在位置 %d",
                                    "ExpressionValidator_7", "epm-epbs-business"), token.value, token.startPos));
                // Numbers, strings, parentheses, commas and logical operators have no per-token
                // rule; the adjacency pass has already checked their placement.
                default:
                    break;
            }
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Checks each neighbouring pair once, left to right, and returns the first violation. A pair
     * touching a comma is never checked, and a pair touching an AND/OR logical operator is handled
     * only by checkLogicalOperatorAdjacency. The remaining rules forbid two values with no
     * operator between them, such as 'a b', '1 2', ')x', ')(' or '5 x', and then defer to
     * checkOperatorAdjacency.
     */
    private static ValidationResult checkTokenAdjacency(List<Token> tokens) {
        for (int i = 0; i < tokens.size() - 1; i++) {
            Token current = tokens.get(i);
            Token next = tokens.get(i + 1);
            
            // Comma placement is left to checkFunctionParameters, which rejects empty arguments
            // such as the middle one in CONCAT(a,,b).
            if (current.type == TokenType.COMMA || next.type == TokenType.COMMA) {
                continue;
            }
            
            if (current.type == TokenType.LOGICAL_OP || next.type == TokenType.LOGICAL_OP) {
                ValidationResult logicalResult = checkLogicalOperatorAdjacency(current, next, i, tokens);
                if (logicalResult.isInvalid()) {
                    return logicalResult;
                }
                continue;
            }
            
            // Two identifiers side by side are rejected only outside parentheses. isInFunctionCall
            // counts any enclosing '(' among earlier tokens, so 'a b' fails while '(a b)' passes
            // this rule. Both inner branches return, so every pair that reaches them fails; the
            // two flags only choose between the function wording and the identifier wording.
            if (current.type == TokenType.IDENTIFIER && next.type == TokenType.IDENTIFIER) {
                if (!isInFunctionCall(tokens, i) && !isInFunctionCall(tokens, i + 1)) {
                    boolean currentIsFunction = SUPPORTED_FUNCTIONS.contains(current.value.toUpperCase());
                    boolean nextIsFunction = SUPPORTED_FUNCTIONS.contains(next.value.toUpperCase());
                    
                    if (currentIsFunction && nextIsFunction) {
                        return new ValidationResult(false,
                                String.format(ResManager.loadKDString("函数 '%1$s' 和 '%2$s' 不能直接相邻，需要操作符分隔",
                                        "ExpressionValidator_8", "epm-epbs-business"), current.value, next.value));
                    }
                    
                    if (!currentIsFunction || !nextIsFunction) {
                        return new ValidationResult(false,
                                String.format(ResManager.loadKDString("标识符 '%1$s' 和 '%2$s' 不能直接相邻，需要操作符分隔",
                                        "ExpressionValidator_9", "epm-epbs-business"), current.value, next.value));
                    }
                }
            }
            
            // After ')', an identifier or a '(' with no operator between them is rejected, e.g.
            // 'f(a) b' or '(a)(b)'.
            if (current.type == TokenType.PAREN && current.value.equals(")") && 
                    next.type == TokenType.IDENTIFIER) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("右括号和标识符 '%s' 不能直接相邻，需要操作符分隔",
                                "ExpressionValidator_10", "epm-epbs-business"), next.value));
            }
            
            if (current.type == TokenType.PAREN && current.value.equals(")") && 
                    next.type == TokenType.PAREN && next.value.equals("(")) {
                return new ValidationResult(false,
                        ResManager.loadKDString("右括号和左括号不能直接相邻，需要操作符分隔",
                                "ExpressionValidator_11", "epm-epbs-business"));
            }
            
            // A literal next to a name, in either order, fails whether or not it is inside
            // parentheses, so 'f(x 1)' fails even though two names inside parentheses would pass.
            if ((current.type == TokenType.NUMBER || current.type == TokenType.STRING) && 
                    next.type == TokenType.IDENTIFIER) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("'%1$s' 和 '%2$s' 不能直接相邻，需要操作符分隔",
                                "ExpressionValidator_12", "epm-epbs-business"), current.value, next.value));
            }
            if((current.type == TokenType.IDENTIFIER) && 
                    (next.type == TokenType.NUMBER || next.type == TokenType.STRING)) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("'%1$s' 和 '%2$s' 不能直接相邻，需要操作符分隔",
                                "ExpressionValidator_12", "epm-epbs-business"), current.value, next.value));
            }
            
            // Two numbers or two strings in a row fail as well, e.g. '1 2' or 'a' 'b'.
            if (current.type == TokenType.NUMBER && next.type == TokenType.NUMBER) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("数字 '%1$s' 和 '%2$s' 不能直接相邻，需要操作符分隔",
                                "ExpressionValidator_13", "epm-epbs-business"), current.value, next.value));
            }
            
            if (current.type == TokenType.STRING && next.type == TokenType.STRING) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("字符串 '%1$s' 和 '%2$s' 不能直接相邻，需要操作符分隔",
                                "ExpressionValidator_14", "epm-epbs-business"), current.value, next.value));
            }
            
            // Reached only by pairs the rules above accept, such as a value next to an operator or
            // a name followed by '('.
            ValidationResult opResult = checkOperatorAdjacency(current, next, i, tokens);
            if (opResult.isInvalid()) {
                return opResult;
            }
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Applies when either side of the pair is a LOGICAL_OP token. The operator must have an
     * expression element on each side, checked from both directions, and a binary AND or OR may
     * not directly follow '(' or stand first in the expression.
     */
    private static ValidationResult checkLogicalOperatorAdjacency(Token current, Token next, int pos, List<Token> tokens) {
        String currentWord = current.value.toUpperCase();
        String nextWord = next.value.toUpperCase();
        
        if (current.type == TokenType.LOGICAL_OP) {
            if (!isExpressionElement(next)) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("逻辑运算符 '%1$s' 后面必须是表达式，不能是 '%2$s'",
                                "ExpressionValidator_15", "epm-epbs-business"), current.value, next.value));
            }
            
            if (currentWord.equals("NOT") && !isValidExpressionElementAfterNot(next)) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("逻辑运算符 'NOT' 后面必须是有效的表达式元素，不能是 '%s'",
                                "ExpressionValidator_16", "epm-epbs-business"), next.value));
            }
            
            if (pos > 0) {
                Token prev = tokens.get(pos - 1);
                if (!isValidElementBeforeLogicalOperator(prev, currentWord)) {
                    return new ValidationResult(false,
                            String.format(ResManager.loadKDString("逻辑运算符 '%1$s' 前面必须是有效的表达式元素，不能是 '%2$s'",
                                    "ExpressionValidator_17", "epm-epbs-business"), current.value, prev.value));
                }
            } else {
                if (!currentWord.equals("NOT")) {
                    return new ValidationResult(false,
                            String.format(ResManager.loadKDString("逻辑运算符 '%s' 不能在表达式开头",
                                    "ExpressionValidator_18", "epm-epbs-business"), current.value));
                }
            }
        }
        
        if (next.type == TokenType.LOGICAL_OP) {
            if (!isExpressionElement(current)) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("逻辑运算符 '%1$s' 前面必须是表达式，不能是 '%2$s'",
                                "ExpressionValidator_19", "epm-epbs-business"), next.value, current.value));
            }
            
            if (current.type == TokenType.PAREN && current.value.equals("(")) {
                if (!nextWord.equals("NOT")) {
                    return new ValidationResult(false,
                            String.format(ResManager.loadKDString("左括号后面不能直接跟二元逻辑运算符 '%s'",
                                    "ExpressionValidator_20", "epm-epbs-business"), next.value));
                }
            }
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Every token type except COMMA and UNKNOWN counts, so an operator or either parenthesis
     * satisfies it; the finer operator rules come from checkOperatorAdjacency.
     */
    private static boolean isExpressionElement(Token token) {
        return token.type == TokenType.IDENTIFIER ||
               token.type == TokenType.NUMBER ||
               token.type == TokenType.STRING ||
               token.type == TokenType.PAREN ||
               token.type == TokenType.OPERATOR ||
               token.type == TokenType.LOGICAL_OP;
    }
    
    /**
     * Narrower than isExpressionElement: only a value or an opening parenthesis, never an operator
     * or ')'.
     */
    private static boolean isValidExpressionElementAfterNot(Token token) {
        return token.type == TokenType.IDENTIFIER ||
               token.type == TokenType.NUMBER ||
               token.type == TokenType.STRING ||
               (token.type == TokenType.PAREN && token.value.equals("("));
    }
    
    /**
     * For NOT, the token before it must be one after which an operand may start: an operator, '(',
     * a comma or another logical operator. AND and OR only need an expression element before them.
     */
    private static boolean isValidElementBeforeLogicalOperator(Token token, String logicalOp) {
        if (logicalOp.equals("NOT")) {
            return token.type == TokenType.OPERATOR ||
                   (token.type == TokenType.PAREN && token.value.equals("(")) ||
                   token.type == TokenType.COMMA ||
                   token.type == TokenType.LOGICAL_OP;
        }
        return isExpressionElement(token);
    }
    
    /**
     * After an operator must come a value, '(' or a unary '+', '-' or '!', so 'a * -b' passes
     * while 'a * / b' and '(a + )' fail. Only a unary operator may be the first token, so '-a'
     * passes and '*a' fails. An operator as the final token fails when its pair is the last one.
     */
    private static ValidationResult checkOperatorAdjacency(Token current, Token next, int pos, List<Token> tokens) {
        if (current.type == TokenType.OPERATOR) {
            if (!isExpressionElement(next) || (next.type == TokenType.PAREN && ")".equals(next.value))
                    || (next.type == TokenType.OPERATOR && !isUnaryOperator(next.value))) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("运算符 '%1$s' 后面必须是表达式，不能是 '%2$s'",
                                "ExpressionValidator_21", "epm-epbs-business"), current.value, next.value));
            }
            if (pos == 0 && !isUnaryOperator(current.value)) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("运算符 '%s' 不能在表达式开头",
                                "ExpressionValidator_36", "epm-epbs-business"), current.value));
            }
        }
        
        // pos + 2 equals the size only when next is the final token, e.g. at pos 0 in 'a +', which
        // has two tokens.
        if (next.type == TokenType.OPERATOR && pos + 2 == tokens.size()) {
            return new ValidationResult(false,
                    String.format(ResManager.loadKDString("运算符 '%s' 不能在表达式结尾",
                            "ExpressionValidator_37", "epm-epbs-business"), next.value));
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Operators allowed to begin an operand: '+', '-' and '!'.
     */
    private static boolean isUnaryOperator(String op) {
        return "-".equals(op) || "+".equals(op) || "!".equals(op);
    }
    
    /**
     * Counts every '(' and ')' among the tokens up to and including position and returns true when
     * some remain open, so grouping parentheses count just as a call's do.
     */
    private static boolean isInFunctionCall(List<Token> tokens, int position) {
        int parenDepth = 0;
        for (int i = 0; i <= position && i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.type == TokenType.PAREN) {
                if (token.value.equals("(")) {
                    parenDepth++;
                } else if (token.value.equals(")")) {
                    parenDepth--;
                }
            }
        }
        return parenDepth > 0;
    }
    
    /**
     * Token categories produced by tokenize. AND and OR become LOGICAL_OP only in operator
     * position and IDENTIFIER otherwise; UNKNOWN covers any unrecognised character and the quote
     * of an unclosed literal.
     */
    private enum TokenType {
        IDENTIFIER,
        LOGICAL_OP,  // 逻辑运算符（AND, OR）
        NUMBER,
        STRING,
        OPERATOR,
        PAREN,
        COMMA,
        UNKNOWN
    }
    
    /**
     * One lexical token: value is the exact source text, quotes included for strings, and startPos
     * is its offset in the string given to tokenize.
     */
    private static class Token {
        TokenType type;
        String value;
        int startPos;
        
        Token(TokenType type, String value, int startPos) {
            this.type = type;
            this.value = value;
            this.startPos = startPos;
        }
        
        @Override
        public String toString() {
            return "Token{type=" + type + ", value='" + value + "', startPos=" + startPos + "}";
        }
    }
    
    /**
     * Produces tokens in a single left-to-right pass, dropping whitespace, which only separates
     * tokens. Branch order matters: quotes first, then numbers (with a possible leading '-'),
     * names, operators, parentheses and commas, and anything else becomes a one-character UNKNOWN.
     * It never fails, so all error reporting happens in the callers.
     */
    private static List<Token> tokenize(String expression) {
        List<Token> tokens = new ArrayList<>();
        
        int i = 0;
        int n = expression.length();
        
        while (i < n) {
            char c = expression.charAt(i);
            
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            
            // An unclosed quote becomes a one-character UNKNOWN and scanning resumes right after
            // it, so the rest of the would-be literal is tokenized as ordinary text.
            if (c == '"' || c == '\'') {
                int start = i;
                int end = skipStringLiteral(expression, i);
                if (end < 0) {
                    tokens.add(new Token(TokenType.UNKNOWN, String.valueOf(c), i));
                    i++;
                    continue;
                }
                tokens.add(new Token(TokenType.STRING, expression.substring(start, end + 1), start));
                i = end + 1;
                continue;
            }
            
            // A '-' directly followed by a digit starts a NUMBER token unless it follows a value,
            // where it subtracts. So "-3.5e+2" is one token, while "5-3" yields NUMBER "5",
            // OPERATOR "-" and NUMBER "3".
            if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(expression.charAt(i + 1))
                    && !followsValue(tokens))) {
                // Grammar: optional '-', digits, an optional '.' with digits, then an optional 'e'
                // or 'E' with an optional sign and digits. Exponent digits are not required here,
                // so '2E' is one NUMBER token, and '1.' is one token too.
                int start = i;
                StringBuilder number = new StringBuilder();
                if (c == '-') {
                    number.append(c);
                    i++;
                }
                while (i < n && Character.isDigit(expression.charAt(i))) {
                    number.append(expression.charAt(i));
                    i++;
                }
                if (i < n && expression.charAt(i) == '.') {
                    number.append('.');
                    i++;
                    while (i < n && Character.isDigit(expression.charAt(i))) {
                        number.append(expression.charAt(i));
                        i++;
                    }
                }
                if (i < n && (expression.charAt(i) == 'e' || expression.charAt(i) == 'E')) {
                    number.append(expression.charAt(i));
                    i++;
                    if (i < n && (expression.charAt(i) == '+' || expression.charAt(i) == '-')) {
                        number.append(expression.charAt(i));
                        i++;
                    }
                    while (i < n && Character.isDigit(expression.charAt(i))) {
                        number.append(expression.charAt(i));
                        i++;
                    }
                }
                tokens.add(new Token(TokenType.NUMBER, number.toString(), start));
                continue;
            }
            
            if (Character.isLetter(c) || c == '_') {
                int start = i;
                StringBuilder identifier = new StringBuilder();
                // Dots are part of an identifier, so "entity.field" is one token. It may start with
                // '_', as in "__env__x".
                while (i < n && (Character.isLetterOrDigit(expression.charAt(i)) || 
                        expression.charAt(i) == '_' || expression.charAt(i) == '.')) {
                    identifier.append(expression.charAt(i));
                    i++;
                }
                
                String word = identifier.toString().toUpperCase();
                // AND or OR immediately followed by '(' with no space is a function name;
                // otherwise isLogicalOperatorContext decides. So 'a AND (b)' yields a LOGICAL_OP,
                // while 'a AND(b)' yields two adjacent identifiers and then fails the identifier
                // adjacency rule.
                if (LOGICAL_OPERATORS.contains(word)) {
                    if (i < n && expression.charAt(i) == '(') {
                        tokens.add(new Token(TokenType.IDENTIFIER, identifier.toString(), start));
                    } else {
                        boolean isLogicalOp = isLogicalOperatorContext(tokens, expression, i);
                        if (isLogicalOp) {
                            tokens.add(new Token(TokenType.LOGICAL_OP, identifier.toString(), start));
                        } else {
                            tokens.add(new Token(TokenType.IDENTIFIER, identifier.toString(), start));
                        }
                    }
                } else {
                    tokens.add(new Token(TokenType.IDENTIFIER, identifier.toString(), start));
                }
                continue;
            }
            
            // Takes one operator character, plus the next one when the pair is a known
            // two-character operator. So '>=' is one token, while '=>' gives '=' then '>', which
            // checkOperatorAdjacency rejects because '>' is not unary.
            if (isOperatorCharacter(c)) {
                int start = i;
                StringBuilder operator = new StringBuilder();
                operator.append(c);
                i++;
                
                if (i < n) {
                    char nextChar = expression.charAt(i);
                    String doubleOp = String.valueOf(c) + nextChar;
                    if (isDoubleOperator(doubleOp)) {
                        operator.append(nextChar);
                        i++;
                    }
                }
                tokens.add(new Token(TokenType.OPERATOR, operator.toString(), start));
                continue;
            }
            
            if (c == '(' || c == ')') {
                tokens.add(new Token(TokenType.PAREN, String.valueOf(c), i));
                i++;
                continue;
            }
            
            if (c == ',') {
                tokens.add(new Token(TokenType.COMMA, String.valueOf(c), i));
                i++;
                continue;
            }
            
            tokens.add(new Token(TokenType.UNKNOWN, String.valueOf(c), i));
            i++;
        }
        
        return tokens;
    }
    
    /**
     * Decides whether a bare AND or OR is an operator. The previous token must end a value
     * (identifier, number, string or ')'), and the next non-space character must be able to start
     * an operand (letter, digit, quote, '(' or '_'). Otherwise the word stays an IDENTIFIER, so 'x
     * AND -1' and a trailing 'x AND' both produce an identifier 'AND' and then fail as adjacent
     * names.
     */
    private static boolean isLogicalOperatorContext(List<Token> tokens, String expression, int currentPos) {
        boolean hasValidBefore = false;
        
        if (!tokens.isEmpty()) {
            Token lastToken = tokens.get(tokens.size() - 1);
            hasValidBefore = (lastToken.type == TokenType.IDENTIFIER ||
                             lastToken.type == TokenType.NUMBER ||
                             lastToken.type == TokenType.STRING ||
                             (lastToken.type == TokenType.PAREN && ")".equals(lastToken.value)));
        }
        
        if (!hasValidBefore) {
            return false;
        }
        
        int pos = currentPos;
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
        
        if (pos >= expression.length()) {
            return false;
        }
        
        char nextChar = expression.charAt(pos);
        return Character.isLetter(nextChar) || Character.isDigit(nextChar) ||
               nextChar == '"' || nextChar == '\'' || nextChar == '(' || nextChar == '_';
    }
    
    /**
     * True when the last token ends a value: an identifier, number, string or ')'.
     */
    private static boolean followsValue(List<Token> tokens) {
        if (tokens.isEmpty()) {
            return false;
        }
        Token last = tokens.get(tokens.size() - 1);
        return last.type == TokenType.IDENTIFIER || last.type == TokenType.NUMBER || last.type == TokenType.STRING
                || (last.type == TokenType.PAREN && ")".equals(last.value));
    }

    /**
     * Characters that start an OPERATOR token. '^', '~', '&' and '|' are scanned here although, on
     * their own, they are not in ALL_OPERATORS, so 'a ^ b' tokenizes and then fails
     * validateOperator.
     */
    private static boolean isOperatorCharacter(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' ||
               c == '=' || c == '!' || c == '>' || c == '<' || c == '&' || c == '|' ||
               c == '~';
    }
    
    /**
     * The only two-character operators; any other pair splits into single characters.
     */
    private static boolean isDoubleOperator(String op) {
        return op.equals("==") || op.equals("!=") || op.equals("<>") || op.equals(">=") ||
               op.equals("<=") || op.equals("&&") || op.equals("||");
    }
    
    /**
     * Allows letters, digits, '_' and '.', and no dot-separated part may start with a digit:
     * 'order.amount' passes while 'a.1b' fails on part '1b'. The tokenizer keeps '1b' in the same
     * name because digits after a dot continue an identifier.
     */
    private static ValidationResult validateIdentifier(String identifier, int position, List<Token> tokens) {
        if (Character.isDigit(identifier.charAt(0))) {
            return new ValidationResult(false,
                    String.format(ResManager.loadKDString("无效的变量名 '%s'：不能以数字开头",
                            "ExpressionValidator_22", "epm-epbs-business"), identifier));
        }
        
        for (int i = 0; i < identifier.length(); i++) {
            char c = identifier.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("无效的变量名 '%1$s'：包含非法字符 '%2$s'",
                                "ExpressionValidator_23", "epm-epbs-business"), identifier, c));
            }
        }
        
        String[] parts = identifier.split("\\.");
        for (String part : parts) {
            if (!part.isEmpty() && Character.isDigit(part.charAt(0))) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("无效的变量名 '%1$s'：部分名称 '%2$s' 不能以数字开头",
                                "ExpressionValidator_24", "epm-epbs-business"), identifier, part));
            }
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Accepts exactly the strings in ALL_OPERATORS.
     */
    private static ValidationResult validateOperator(String operator, int position, List<Token> tokens) {
        if (isValidOperator(operator)) {
            return new ValidationResult(true, null);
        }
        
        return new ValidationResult(false,
                String.format(ResManager.loadKDString("无效的运算符 '%s'",
                        "ExpressionValidator_25", "epm-epbs-business"), operator));
    }
    
    private static boolean isValidOperator(String operator) {
        return ALL_OPERATORS.contains(operator);
    }
    
    /**
     * Walks every NAME( match in the text, nested ones included, because the matcher resumes just
     * after each match's '('. For 'ROUND(LEN(a), 2)' it first checks ROUND with 'LEN(a), 2' and
     * then LEN with 'a'. Matches inside string literals are skipped, and the first unsupported
     * name, unclosed call or bad argument list ends the walk.
     */
    private static ValidationResult validateFunctionCalls(String expression) {
        Matcher matcher = FUNCTION_CALL_PATTERN.matcher(expression);
        
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            
            if (isInsideString(expression, start)) {
                continue;
            }
            
            String functionName = matcher.group(1);
            
            // AND/OR 与左括号之间有空白时（如 (...) AND (...)），视为逻辑运算符而非函数调用，跳过
            if (LOGICAL_OPERATORS.contains(functionName.toUpperCase())) {
                int nameEnd = start + functionName.length();
                if (nameEnd < expression.length() && expression.charAt(nameEnd) != '(') {
                    continue;
                }
            }
            
            // Case-insensitive: the name is upper-cased only for the lookup, and messages show it
            // as written.
            if (!SUPPORTED_FUNCTIONS.contains(functionName.toUpperCase())) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("不支持的函数: '%s'",
                                "ExpressionValidator_26", "epm-epbs-business"), functionName));
            }
            
            // The match ends just after '(', so end - 1 is the opening parenthesis even when
            // spaces separate it from the name, as in 'LEN (x)'.
            int openParen = end - 1;
            int closeParen = findMatchingParenthesis(expression, openParen);
            
            if (closeParen == -1) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("函数 '%s' 缺少右括号",
                                "ExpressionValidator_27", "epm-epbs-business"), functionName));
            }
            
            String params = expression.substring(openParen + 1, closeParen);
            ValidationResult paramResult = checkFunctionParameters(params, functionName);
            if (paramResult.isInvalid()) {
                return paramResult;
            }
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Returns the index of the ')' that matches the '(' at start, or -1. Balance starts at 1 for
     * that parenthesis and string literals are skipped whole; in 'F(a(b))' with start 1, the inner
     * pair raises the balance to 2 and back, and index 6 is returned.
     */
    private static int findMatchingParenthesis(String expression, int start) {
        int balance = 1;
        
        for (int i = start + 1; i < expression.length(); i++) {
            char c = expression.charAt(i);
            
            if (c == '"' || c == '\'') {
                i = skipStringLiteral(expression, i);
                if (i < 0) {
                    return -1;
                }
                continue;
            }
            
            if (c == '(') {
                balance++;
            } else if (c == ')') {
                balance--;
                if (balance == 0) {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Counts arguments with splitParameters and checks the count against
     * FUNCTION_PARAM_REQUIREMENTS; a name without an entry needs at least one argument and has no
     * maximum. A blank argument list passes only when zero arguments are allowed, so NOW() is
     * valid and LEN() fails. Each argument must then be non-blank and pass isValidParameter, and
     * messages number arguments from 1.
     */
    private static ValidationResult checkFunctionParameters(String params, String functionName) {
        String funcName = functionName.toUpperCase();
        int[] paramReqs = FUNCTION_PARAM_REQUIREMENTS.get(funcName);
        
        int minParams = paramReqs != null ? paramReqs[0] : 1;
        int maxParams = paramReqs != null ? paramReqs[1] : -1;
        
        if (StringUtils.isBlank(params)) {
            if (minParams == 0) {
                return new ValidationResult(true, null);
            }
            return new ValidationResult(false,
                    String.format(ResManager.loadKDString("函数 '%1$s' 至少需要 %2$s 个参数",
                            "ExpressionValidator_28", "epm-epbs-business"), functionName, minParams));
        }
        
        // The count includes empty pieces between commas, so LEN(,a) counts two and exceeds LEN's
        // maximum of one.
        List<String> paramList = splitParameters(params);
        int paramCount = paramList.size();
        
        if (paramCount < minParams) {
            return new ValidationResult(false,
                    String.format(ResManager.loadKDString("函数 '%1$s' 至少需要 %2$s 个参数，但只提供了 %3$s 个",
                            "ExpressionValidator_29", "epm-epbs-business"), functionName, minParams, paramCount));
        }
        
        if (maxParams >= 0 && paramCount > maxParams) {
            return new ValidationResult(false,
                    String.format(ResManager.loadKDString("函数 '%1$s' 最多接受 %2$s 个参数，但提供了 %3$s 个",
                            "ExpressionValidator_30", "epm-epbs-business"), functionName, maxParams, paramCount));
        }
        
        for (int i = 0; i < paramList.size(); i++) {
            String param = paramList.get(i).trim();
            // Catches empty slots such as the second one in CONCAT(a,,b).
            if (StringUtils.isBlank(param)) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("函数 '%1$s' 的参数 %2$s 为空",
                                "ExpressionValidator_31", "epm-epbs-business"), functionName, i + 1));
            }
            
            ValidationResult paramValid = isValidParameter(param);
            if (paramValid.isInvalid()) {
                return new ValidationResult(false,
                        String.format(ResManager.loadKDString("函数 '%1$s' 的参数 %2$s 无效: %3$s",
                                "ExpressionValidator_32", "epm-epbs-business"), functionName, i + 1,
                                paramValid.getErrorMessage()));
            }
        }
        
        // ISHIERARCHY 特殊校验: 第6个参数(层级关系)值必须是 "B"/"C"/"D"/"H" 之一
        if ("ISHIERARCHY".equals(funcName) && paramList.size() >= 6) {
            // Index 5 is the sixth argument, and the count check has already fixed the total at
            // exactly six. It must be a quoted literal whose inner text, upper-cased, is in
            // ISHIERARCHY_VALID_RELATIONS, so "d" is accepted as D, while a field name or "X"
            // fails with the same message.
            String relationParam = paramList.get(5).trim();
            if (!isStringLiteral(relationParam)) {
                return new ValidationResult(false,
                        ResManager.loadKDString("函数 'ISHIERARCHY' 的第6个参数(层级关系)值无效，仅支持 \"B\"(明细)、\"C\"(直接下级)、\"D\"(下级)、\"H\"(下级含自己)",
                                "ExpressionValidator_33", "epm-epbs-business"));
            }
            String relationValue = relationParam.substring(1, relationParam.length() - 1).toUpperCase();
            if (!ISHIERARCHY_VALID_RELATIONS.contains(relationValue)) {
                return new ValidationResult(false,
                        ResManager.loadKDString("函数 'ISHIERARCHY' 的第6个参数(层级关系)值无效，仅支持 \"B\"(明细)、\"C\"(直接下级)、\"D\"(下级)、\"H\"(下级含自己)",
                                "ExpressionValidator_33", "epm-epbs-business"));
            }
        }
        
        return new ValidationResult(true, null);
    }
    
    /**
     * Splits an argument list at commas that are outside quotes and nested parentheses, trimming
     * each piece: a, F(b, c), "x,y" yields a, F(b, c) and "x,y". A backslash and the character
     * after it are copied together, so an escaped quote does not change the string state. Nothing
     * is added after a trailing comma because that piece is empty, so 'a,' yields one piece.
     */
    private static List<String> splitParameters(String params) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inString = false;
        char quoteChar = 0;
        int parenDepth = 0;
        
        for (int i = 0; i < params.length(); i++) {
            char c = params.charAt(i);
            
            if (c == '\\') {
                current.append(c);
                if (i + 1 < params.length()) {
                    current.append(params.charAt(++i));
                }
                continue;
            }
            
            // Only the quote kind that opened the literal closes it; a quote of the other kind is
            // copied as ordinary text.
            if (c == '"' || c == '\'') {
                if (!inString) {
                    inString = true;
                    quoteChar = c;
                } else if (c == quoteChar) {
                    inString = false;
                }
                current.append(c);
                continue;
            }
            
            if (inString) {
                current.append(c);
                continue;
            }
            
            if (c == '(') {
                parenDepth++;
                current.append(c);
            } else if (c == ')') {
                parenDepth--;
                current.append(c);
            } else if (c == ',' && parenDepth == 0) {
                // A top-level comma ends the current piece, which is stored trimmed, and the next
                // piece starts empty.
                result.add(current.toString().trim());
                current = new StringBuilder();
            } else {
                current.append(c);
            }
        }
        
        if (current.length() > 0) {
            result.add(current.toString().trim());
        }
        
        return result;
    }
    
    /**
     * Classifies one argument, cheapest shapes first. A quoted literal, true, false, null or a
     * number is accepted directly. Text with both parentheses, or with any operator character, is
     * validated as a full expression through validateExpressionWithType. A plain name is accepted
     * if isValidVariable allows it. Because numbers are tested before operators, '-3' is accepted
     * here without recursion.
     */
    private static ValidationResult isValidParameter(String param) {
        param = param.trim();
        
        if (StringUtils.isBlank(param)) {
            return new ValidationResult(false, ResManager.loadKDString("参数为空",
                    "ExpressionValidator_34", "epm-epbs-business"));
        }
        
        if (isStringLiteral(param)) {
            return new ValidationResult(true, null);
        }
        
        if (isBooleanConstant(param)) {
            return new ValidationResult(true, null);
        }

        if (isNullConstant(param)) {
            return new ValidationResult(true, null);
        }
        
        if (isNumber(param)) {
            return new ValidationResult(true, null);
        }
        
        // The recursion goes through validateExpressionWithType rather than validate, so nested
        // arguments are never cached, and checkFunctionParameters uses only their validity and
        // message.
        if (param.contains("(") && param.contains(")")) {
            return validateExpressionWithType(param);
        }
        
        if (containsOperators(param)) {
            return validateExpressionWithType(param);
        }
        
        if (isValidVariable(param)) {
            return new ValidationResult(true, null);
        }
        
        return new ValidationResult(false,
                String.format(ResManager.loadKDString("无法识别的参数格式: %s",
                        "ExpressionValidator_35", "epm-epbs-business"), param));
    }
    
    /**
     * After trimming, only the first and last characters are compared, so the text between them is
     * not checked for further quotes.
     */
    private static boolean isStringLiteral(String param) {
        param = param.trim();
        return (param.startsWith("\"") && param.endsWith("\"")) ||
               (param.startsWith("'") && param.endsWith("'"));
    }
    
    /**
     * Numeric grammar: optional '-', digits, an optional '.' with digits, and an optional exponent
     * that needs at least one digit; the whole string must be consumed, with at least one mantissa
     * digit. '-1.5e3', '.5' and '1.' pass, while '-', '1e', '+1' and '1,000' fail.
     */
    private static boolean isNumber(String param) {
        param = param.trim();
        if (param.isEmpty()) {
            return false;
        }
        
        int i = 0;
        int n = param.length();
        
        if (param.charAt(0) == '-') {
            i++;
            if (i >= n) {
                return false;
            }
        }
        
        boolean hasDigits = false;
        while (i < n && Character.isDigit(param.charAt(i))) {
            hasDigits = true;
            i++;
        }
        
        if (i < n && param.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(param.charAt(i))) {
                hasDigits = true;
                i++;
            }
        }
        
        if (i < n && (param.charAt(i) == 'e' || param.charAt(i) == 'E')) {
            i++;
            if (i < n && (param.charAt(i) == '+' || param.charAt(i) == '-')) {
                i++;
            }
            boolean hasExpDigits = false;
            while (i < n && Character.isDigit(param.charAt(i))) {
                hasExpDigits = true;
                i++;
            }
            if (!hasExpDigits) {
                return false;
            }
        }
        
        return hasDigits && i == n;
    }
    
    /**
     * Case-insensitive after trimming, so 'TRUE' and ' false ' both match.
     */
    private static boolean isBooleanConstant(String param) {
        param = param.trim().toLowerCase();
        return "true".equals(param) || "false".equals(param);
    }

    /**
     * Case-insensitive 'null', which isValidParameter accepts as an argument.
     */
    private static boolean isNullConstant(String param) {
        param = param.trim().toLowerCase();
        return "null".equals(param);
    }
    
    /**
     * Same character rules as validateIdentifier, plus it rejects the literals true, false and
     * null in any case and requires a letter or '_' first. Used both for plain arguments and to
     * filter the names extractVariables returns.
     */
    private static boolean isValidVariable(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        
        if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
            return false;
        }
        if ("null".equalsIgnoreCase(name)) {
            return false;
        }
        
        if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
            return false;
        }
        
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return false;
            }
        }
        
        String[] parts = name.split("\\.");
        for (String part : parts) {
            if (!part.isEmpty() && Character.isDigit(part.charAt(0))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * True when any character is one of + - * / % ^ & | = > < !, wherever it sits, including
     * inside quotes; '~' is not in the list.
     */
    private static boolean containsOperators(String param) {
        String operatorChars = "+-*/%^&|=><!";
        for (int i = 0; i < param.length(); i++) {
            char c = param.charAt(i);
            if (operatorChars.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the distinct identifier names as an unordered set, tokenizing without validating, so
     * it also works on invalid text. A name directly followed by '(' is taken as a function name
     * and skipped, true, false and null are dropped, and dotted names stay whole: 'LEN(name) +
     * order.amount > 0' gives name and order.amount. Names inside string literals never appear
     * because those are STRING tokens.
     */
    public static Set<String> extractVariables(String expression) {
        Set<String> variables = new HashSet<>();
        if (StringUtils.isBlank(expression)) {
            return variables;
        }
        
        List<Token> tokens = tokenize(expression);
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.type == TokenType.IDENTIFIER) {
                String name = token.value;
                
                // tokenize drops whitespace, so in 'LEN (x)' LEN is skipped as well.
                if (i + 1 < tokens.size()) {
                    Token nextToken = tokens.get(i + 1);
                    if (nextToken.type == TokenType.PAREN && "(".equals(nextToken.value)) {
                        continue;
                    }
                }
                
                if (!"true".equalsIgnoreCase(name) && !"false".equalsIgnoreCase(name) &&
                    !"null".equalsIgnoreCase(name)) {
                    if (isValidVariable(name)) {
                        variables.add(name);
                    }
                }
            }
        }
        
        return variables;
    }
}
