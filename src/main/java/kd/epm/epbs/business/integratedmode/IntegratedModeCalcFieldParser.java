/*
 * Rewrites a calculated-field expression into SQL text in which known variable names become "?"
 * placeholders, and returns that text with the replaced names in order. parse trims the input and
 * checks whether it is one whole call. For IF, only the first argument is kept: it is tokenized,
 * built into a tree by splitting on logical, then comparison, then arithmetic operators, and
 * rendered back with variables left of a comparison kept by name. Other calls and plain text are
 * rewritten token by token. Every path uses one tokenizer and the instance's variable list, which
 * parse clears first, so one instance serves one parse at a time.
 */
package kd.epm.epbs.business.integratedmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 计算型字段表达式解析器
 */
public class IntegratedModeCalcFieldParser {

    // 已知的变量集合，用于判断是否为变量
    private final Set<String> knownVariables;
    // 用于收集已处理的变量
    private final List<String> variableList;


    // 定义逻辑操作符
    private static final Set<String> LOGICAL_OPERATORS = new HashSet<>(Arrays.asList(
            "AND", "OR", "&&", "||"
    ));

    /**
     * The set is stored as given, not copied, so later changes to it change what the tokenizer
     * treats as a variable.
     */
    public IntegratedModeCalcFieldParser(Set<String> knownVariables) {
        this.knownVariables = knownVariables;
        // Refilled by each parse; every result gets its own copy, so this list is only working
        // state.
        this.variableList = new ArrayList<>(0);
    }

    /**
     * 解析SQL表达式
     *
     * @param expression 输入的SQL表达式
     * @return 解析结果，包含处理后的表达式和变量列表
     */
    public ParseResult parse(String expression) {
        // 清空之前的变量列表
        variableList.clear();
        // Trimming first lets the endsWith(")") test and the name extraction ignore surrounding
        // spaces; a null expression throws a NullPointerException here.
        expression = expression.trim();
        // Text whose first '(' follows an empty or plain name and is closed by the final ')' counts
        // as a function call, with the name taken before the first '('. So "(a+b)" gives an empty
        // name and only the text inside the outer parentheses is processed.
        if (expression.contains("(") && expression.endsWith(")") && isWholeCall(expression)) {
            // 提取函数名称
            int openParenIndex = expression.indexOf('(');
            // Example: "if (a > b, 1, 0)" has "if" before the first "(", which trims and
            // uppercases to "IF", so the name match ignores case and allows a space before the
            // bracket.
            String funcName = expression.substring(0, openParenIndex).trim().toUpperCase();
            // 提取参数部分（去掉最外层的括号）
            String params = expression.substring(openParenIndex + 1, expression.length() - 1).trim();
            // 处理IF函数的特殊逻辑
            if ("IF".equals(funcName)) {
                // Only IF's first argument makes up the result; its second and third arguments are
                // read separately through extractIfParameters.
                return parseIF(params);
            }
            // 处理其他函数
            return parseOtherFunction(params);
        } else {
            // 不是函数表达式，直接处理整个表达式
            return new ParseResult(processExpression(expression, false, false), new ArrayList<>(variableList));
        }
    }

    /**
     * Whether the text before the first '(' is empty or a name and its matching ')' ends the text.
     */
    private boolean isWholeCall(String expression) {
        // Examples: "f(a)+g(b)" fails because the ")" matching the first "(" is not the last
        // token, so the whole text is handled as plain; "my f(x)" fails because the name range
        // holds three tokens; "x.y(z)" passes because "." stays inside one identifier token.
        int open = expression.indexOf('(');
        List<Token> name = tokenizeExpression(expression.substring(0, open).trim());
        // Tokenizing from the "(" onward lets closingIndex ignore brackets inside quoted strings,
        // which stay within one STRING token.
        List<Token> call = tokenizeExpression(expression.substring(open));
        // Only the first character is checked, so a lone known variable or an AND/OR word before
        // "(" also counts as a name.
        boolean plainName = name.isEmpty() || (name.size() == 1
                && (Character.isLetter(name.get(0).value.charAt(0)) || name.get(0).value.charAt(0) == '_'));
        return plainName && closingIndex(call, 0) == call.size() - 1;
    }

    /**
     * 处理IF函数表达式
     */
    private ParseResult parseIF(String params) {
        // 分割IF函数的三个参数
        List<String> args = splitFunctionArgs(params);
        // Commas split arguments only outside parentheses and quotes, so "a > b, f(x, y), 0" counts as three.
        if (args.size() != 3) {
            // A trailing comma adds no empty argument, so "a > b, 1, 0," still counts as three,
            // while "a > b, 1" is rejected with two.
            throw new KDBizException(ResManager.loadKDString("IF函数必须有3个参数", "IntegratedModeCalcFieldParser_1", "epm-epml-business", new Object[0]));
        }
        // 处理第一个参数：布尔表达式
        String firstArg = args.get(0);
        // Example with known variables {amount, rate}: "amount > rate AND status = 'A'" gives
        // "amount > ? AND status = 'A'" with [rate]; amount stays as the compared column, and the
        // unknown status and the string are copied unchanged.
        String processedFirstArg = processFirstArgument(firstArg);
        // A copy of the list is returned, so the next parse, which clears the shared list, does
        // not change this result.
        return new ParseResult(processedFirstArg, new ArrayList<>(variableList));
    }

    /**
     * 处理其他函数表达式
     */
    private ParseResult parseOtherFunction(String params) {
        // 处理函数参数内的所有变量
        String processedExpr = processExpression(params, false, false);
        // Example with known variables {a, b}: "SUM(a + b * 2)" gives "? + ? * 2" and [a, b]; the
        // function name is not part of the returned text.
        return new ParseResult(processedExpr, new ArrayList<>(variableList));
    }

    /**
     * 处理IF函数的第一个参数（布尔表达式）
     */
    private String processFirstArgument(String expr) {
        // 使用分词和语法分析处理表达式
        List<Token> tokens = tokenizeExpression(expr);
        // The root is null when the argument holds only whitespace, and processExpressionTree then
        // renders it as an empty string.
        ExpressionNode root = buildExpressionTree(tokens);
        return processExpressionTree(root);
    }

    /**
     * 处理表达式语法树
     */
    private String processExpressionTree(ExpressionNode node) {
        if (node == null) {
            return "";
        }
        // 处理叶子节点
        if (node.left == null && node.right == null) {
            // 先检查是否为变量
            if (node.type == TokenType.VARIABLE) {
                // 如果是比较运算符的左侧，保留变量名
                if (node.isLeftOfComparison) {
                    return node.value;
                } else {
                    // 否则添加到变量列表并替换为占位符
                    variableList.add(node.value);
                    return "?";
                }
            } else {
                // A multi-token leaf value is joined with single spaces. Unless it is on the left of
                // a comparison, the variables inside it become "?" in order.
                return node.type == TokenType.VALUE && !node.isLeftOfComparison ? processExpression(node.value, false, false) : node.value;
            }
        }
        // 递归处理左右子树
        String leftStr = processExpressionTree(node.left);
        // Right is rendered after left, so placeholders and variableList entries follow the text
        // from left to right.
        String rightStr = processExpressionTree(node.right);
        // 构建结果
        StringBuilder result = new StringBuilder();

        // 处理左侧
        if (node.left != null && node.left.type == TokenType.EXPRESSION) {
            // 如果左侧是表达式，需要加括号
            result.append("(").append(leftStr).append(")");
        } else {
            // 否则直接添加
            result.append(leftStr);
        }

        // 添加运算符
        result.append(" ").append(node.value).append(" ");

        // 处理右侧
        if (node.right != null && node.right.type == TokenType.EXPRESSION) {
            // 如果右侧是表达式，需要加括号
            result.append("(").append(rightStr).append(")");
        } else {
            // 否则直接添加
            result.append(rightStr);
        }
        // parenthesized marks a range whose outer brackets parseExpression removed, so they are
        // put back: with only c known, "(a + b) > c" renders as "(a + b) > ?".
        return node.parenthesized ? "(" + result + ")" : result.toString();
    }

    /**
     * 构建表达式树
     */
    private ExpressionNode buildExpressionTree(List<Token> tokens) {
        // 过滤掉空白字符
        List<Token> filteredTokens = new ArrayList<>(0);
        // Whitespace is dropped so operator scans and index ranges see only meaningful tokens;
        // output spacing is rebuilt as one space on each side of every operator.
        for (Token token : tokens) {
            if (token.type != TokenType.WHITESPACE) {
                filteredTokens.add(token);
            }
        }
        if (filteredTokens.isEmpty()) {
            return null;
        }
        return parseLogicalExpression(filteredTokens, 0, filteredTokens.size() - 1);
    }

    /**
     * 解析逻辑表达式（AND, OR）
     */
    private ExpressionNode parseLogicalExpression(List<Token> tokens, int start, int end) {
        // 记录括号嵌套深度
        int depth = 0;
        // The last top-level logical operator becomes the root, so operators group from the left
        // with no priority of AND over OR: "x OR y AND z" builds (x OR y) AND z.
        int lowestPrecedencePos = -1;
        Token lowestPrecedenceToken = null;
        // 从左到右扫描，找到最外层最后一个逻辑操作符
        for (int i = start; i <= end; i++) {
            Token token = tokens.get(i);
            // Brackets are counted so operators inside them are left for the recursive call on
            // that bracketed range.
            if (token.value.equals("(")) {
                depth++;
            } else if (token.value.equals(")")) {
                depth--;
            } else if (depth == 0 && token.type == TokenType.LOGICAL_OPERATOR) {
                // 在最外层找到逻辑操作符
                lowestPrecedencePos = i;
                lowestPrecedenceToken = token;
            }
        }
        if (lowestPrecedencePos != -1) {
            // 找到逻辑操作符，构建节点
            ExpressionNode node = new ExpressionNode(lowestPrecedenceToken);
            // 递归构建左右子树
            node.left = parseLogicalExpression(tokens, start, lowestPrecedencePos - 1);
            node.right = parseLogicalExpression(tokens, lowestPrecedencePos + 1, end);
            // 标记比较表达式的左侧变量
            markComparisonPositions(node);
            return node;
        }

        // 处理比较表达式
        return parseComparisonExpression(tokens, start, end);
    }

    /**
     * 解析比较表达式（=, >, <, >=, <=, <>, !=）
     */
    private ExpressionNode parseComparisonExpression(List<Token> tokens, int start, int end) {
        int depth = 0;
        int operatorPos = -1;
        Token operatorToken = null;
        // 从左到右扫描，找到最外层的比较操作符
        for (int i = start; i <= end; i++) {
            Token token = tokens.get(i);
            if (token.value.equals("(")) {
                depth++;
            } else if (token.value.equals(")")) {
                depth--;
            } else if (depth == 0 && token.type == TokenType.COMPARISON_OPERATOR) {
                // 在最外层找到比较操作符
                operatorPos = i;
                operatorToken = token;
                // Stopping at the first top-level comparison splits "a = b = c" into a and "b =
                // c"; the right range has no arithmetic operator and becomes one joined leaf.
                break; // 通常比较表达式中只有一个操作符
            }
        }
        if (operatorPos != -1) {
            // 找到比较操作符，构建节点
            ExpressionNode node = new ExpressionNode(operatorToken);
            // 递归构建左右子树
            node.left = parseExpression(tokens, start, operatorPos - 1);
            node.right = parseExpression(tokens, operatorPos + 1, end);
            // 标记变量位置
            markComparisonPositions(node);
            return node;
        }
        // 如果没有比较操作符，处理普通表达式
        return parseExpression(tokens, start, end);
    }

    /**
     * 标记比较表达式中的变量位置
     */
    private void markComparisonPositions(ExpressionNode node) {
        if (node == null) {
            return;
        }
        // Example: in "a + b > c" both a and b are flagged as left and keep their names, and c is
        // flagged as right.
        if (node.type == TokenType.COMPARISON_OPERATOR) {
            // 标记左侧变量
            markVariablesAsLeft(node.left, true);
            // 标记右侧变量
            markVariablesAsLeft(node.right, false);
        } else if (node.type == TokenType.LOGICAL_OPERATOR) {
            // 递归处理左右子树
            markComparisonPositions(node.left);
            markComparisonPositions(node.right);
        }

    }

    /**
     * 标记变量节点的位置
     */
    private void markVariablesAsLeft(ExpressionNode node, boolean isLeft) {
        if (node == null) {
            return;
        }
        // Leaves of other types, such as numbers or unknown identifiers, take the else branch and
        // end at two null children.
        if (node.type == TokenType.VARIABLE || node.type == TokenType.VALUE) {
            // VARIABLE and VALUE nodes are always leaves, so the recursion ends here.
            node.isLeftOfComparison = isLeft;
        } else {
            // 递归处理左右子树
            markVariablesAsLeft(node.left, isLeft);
            markVariablesAsLeft(node.right, isLeft);
        }
    }

    /**
     * 解析普通表达式
     */
    private ExpressionNode parseExpression(List<Token> tokens, int start, int end) {
        // 范围为空时返回null
        if (start > end) {
            // An empty range comes from an operator at the edge of a range, as the missing left
            // side of a leading "-" in "-1".
            return null;
        }
        // 处理括号
        if (tokens.get(start).value.equals("(") && closingIndex(tokens, start) == end) {
            // The inside is parsed again from the logical level, so brackets can hold AND/OR and
            // comparisons.
            ExpressionNode inner = parseLogicalExpression(tokens, start + 1, end - 1);
            if (inner != null) {
                inner.parenthesized = true;
            }
            return inner;
        }
        // 处理单个token
        if (start == end) {
            Token token = tokens.get(start);
            return new ExpressionNode(token);
        }
        // 寻找最低优先级的运算符（加减）
        int depth = 0;
        int operatorPos = -1;
        Token operatorToken = null;
        int minPrecedence = Integer.MAX_VALUE;

        for (int i = start; i <= end; i++) {
            Token token = tokens.get(i);
            if (token.value.equals("(")) {
                depth++;
            } else if (token.value.equals(")")) {
                depth--;
            } else if (depth == 0 && token.type == TokenType.ARITHMETIC_OPERATOR) {
                int precedence = getOperatorPrecedence(token.value);
                // The strict "<" keeps the first operator of the lowest precedence as the root: "a
                // - b - c" splits into a and "b - c", and "a * b + c" splits at "+".
                if (precedence < minPrecedence) {
                    minPrecedence = precedence;
                    operatorPos = i;
                    operatorToken = token;
                }
            }
        }
        // 如果找到运算符，构建子树
        if (operatorPos != -1) {
            ExpressionNode node = new ExpressionNode(operatorToken);
            node.left = parseExpression(tokens, start, operatorPos - 1);
            node.right = parseExpression(tokens, operatorPos + 1, end);
            return node;
        }
        // 如果没有运算符，将范围内的token拼接为一个节点
        StringBuilder sb = new StringBuilder();
        // A range with no top-level operator, such as "f ( x )" from "f(x)", is joined with single
        // spaces and is a VARIABLE only when the joined text equals a known name exactly.
        for (int i = start; i <= end; i++) {
            if (i > start) {
                sb.append(' ');
            }
            sb.append(tokens.get(i).value);
        }
        // 创建字段节点
        String value = sb.toString();
        Token token = new Token(isVariable(value) ? TokenType.VARIABLE : TokenType.VALUE, value);
        return new ExpressionNode(token);
    }

    /**
     * The index of the ")" that closes the "(" at start, or -1.
     */
    private int closingIndex(List<Token> tokens, int start) {
        // Depth starts at 0, so a ")" met before any "(" drives depth below zero and is never
        // returned; brackets that never close give -1.
        int depth = 0;
        for (int i = start; i < tokens.size(); i++) {
            if (tokens.get(i).value.equals("(")) {
                depth++;
            } else if (tokens.get(i).value.equals(")") && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取运算符优先级
     */
    private int getOperatorPrecedence(String operator) {
        // Only "+", "-", "*" and "/" become ARITHMETIC_OPERATOR tokens, so only those reach this
        // switch; a higher number binds tighter.
        switch (operator) {
            case "+":
            case "-":
                return 1;
            case "*":
            case "/":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 处理表达式，替换变量为占位符
     *
     * @param expr              表达式
     * @param skipFirstVariable 是否跳过第一个变量
     * @param collectOnly       是否只收集变量，不修改表达式
     * @return 处理后的表达式
     */
    private String processExpression(String expr, boolean skipFirstVariable, boolean collectOnly) {
        // 使用分词处理表达式
        List<Token> tokens = tokenizeExpression(expr);
        // Every token, whitespace included, is copied back, so the input's spacing is kept, but
        // logical words come back uppercased: with a known, "a and 1" gives "? AND 1".
        StringBuilder result = new StringBuilder();
        boolean firstVariableSkipped = false;
        for (Token token : tokens) {
            if (token.type == TokenType.VARIABLE) {
                // With skipFirstVariable, the first known variable keeps its name and is not added
                // to variableList; later ones are replaced as usual.
                if (skipFirstVariable && !firstVariableSkipped) {
                    // 跳过第一个变量
                    if (!collectOnly) {
                        result.append(token.value);
                    }
                    firstVariableSkipped = true;
                } else {
                    // 替换为占位符
                    if (!collectOnly) {
                        result.append("?");
                    }
                    variableList.add(token.value);
                }
            } else {
                // 保留其他token
                if (!collectOnly) {
                    result.append(token.value);
                }
            }
        }
        // In collect-only mode the list still grows, but the returned text is empty.
        return collectOnly ? "" : result.toString();
    }

    /**
     * 处理表达式中的所有变量和占位符，收集变量但不修改表达式
     *
     * @param expr 表达式
     */
    private void processExpressionForVariables(String expr) {
        processExpression(expr, false, true);
    }

    /**
     * 将表达式分割为Token
     */
    private List<Token> tokenizeExpression(String expr) {
        // Scans left to right; each branch consumes its characters and continues, so the first
        // matching branch wins, and a character no branch claims, such as "," or "%", becomes a
        // one-character OTHER token.
        List<Token> tokens = new ArrayList<>(0);
        int pos = 0;
        int length = expr.length();
        while (pos < length) {
            char ch = expr.charAt(pos);
            // 处理空格
            if (Character.isWhitespace(ch)) {
                tokens.add(new Token(TokenType.WHITESPACE, String.valueOf(ch)));
                pos++;
                continue;
            }
            // 处理标识符（变量名或函数名）
            if (Character.isLetter(ch) || ch == '_') {
                StringBuilder identifier = new StringBuilder();
                while (pos < length &&
                        (Character.isLetterOrDigit(expr.charAt(pos)) || expr.charAt(pos) == '_' || expr.charAt(pos) == '.')) {
                    identifier.append(expr.charAt(pos));
                    pos++;
                }
                String id = identifier.toString();
                String idUpper = id.toUpperCase();
                // 检查是否是逻辑操作符
                if (LOGICAL_OPERATORS.contains(idUpper)) {
                    tokens.add(new Token(TokenType.LOGICAL_OPERATOR, idUpper));
                } else {
                    // 检查是否是变量
                    if (knownVariables.contains(id)) {
                        tokens.add(new Token(TokenType.VARIABLE, id));
                    } else {
                        tokens.add(new Token(TokenType.IDENTIFIER, id));
                    }
                }
                continue;
            }
            // 处理数字
            if (Character.isDigit(ch) || ch == '.') {
                StringBuilder number = new StringBuilder();
                while (pos < length && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
                    number.append(expr.charAt(pos));
                    pos++;
                }
                tokens.add(new Token(TokenType.NUMBER, number.toString()));
                continue;
            }
            // 处理字符串
            if (ch == '\'' || ch == '"') {
                StringBuilder str = new StringBuilder();
                char quote = ch;
                str.append(ch);
                pos++;
                // A backslash takes the next character with it, so an escaped quote does not end
                // the string; the closing quote is appended only if found, and an unclosed string
                // runs to the end of the text.
                while (pos < length && expr.charAt(pos) != quote) {
                    // 处理转义字符
                    if (expr.charAt(pos) == '\\' && pos + 1 < length) {
                        str.append(expr.charAt(pos));
                        pos++;
                        str.append(expr.charAt(pos));
                    } else {
                        str.append(expr.charAt(pos));
                    }
                    pos++;
                }
                if (pos < length) {
                    str.append(expr.charAt(pos));
                    pos++;
                }
                tokens.add(new Token(TokenType.STRING, str.toString()));
                continue;
            }
            // A single "&" or "|" is not matched here and becomes an OTHER token.
            if ((ch == '&' || ch == '|') && pos + 1 < length && expr.charAt(pos + 1) == ch) {
                tokens.add(new Token(TokenType.LOGICAL_OPERATOR, expr.substring(pos, pos + 2)));
                pos += 2;
                continue;
            }
            // 处理操作符
            if (ch == '(' || ch == ')' || ch == '+' || ch == '-' || ch == '*' || ch == '/') {
                tokens.add(new Token(ch == '(' || ch == ')' ? TokenType.PARENTHESIS : TokenType.ARITHMETIC_OPERATOR,
                        String.valueOf(ch)));
                pos++;
                continue;
            }
            // 处理比较操作符
            if (ch == '=' || ch == '>' || ch == '<' || ch == '!') {
                // A lone "!" is also a comparison token, and "=>" is read as "=" then ">", two
                // separate operators.
                StringBuilder operator = new StringBuilder();
                operator.append(ch);
                pos++;
                // 检查是否是双字符操作符
                if (pos < length) {
                    char nextCh = expr.charAt(pos);
                    if ((ch == '>' && nextCh == '=') ||
                            (ch == '<' && nextCh == '=') ||
                            (ch == '!' && nextCh == '=') ||
                            (ch == '<' && nextCh == '>') ||
                            (ch == '=' && nextCh == '=')) {
                        operator.append(nextCh);
                        pos++;
                    }
                }
                tokens.add(new Token(TokenType.COMPARISON_OPERATOR, operator.toString()));
                continue;
            }
            // 处理其他字符
            tokens.add(new Token(TokenType.OTHER, String.valueOf(ch)));
            pos++;
        }
        return tokens;
    }

    /**
     * 判断是否是变量
     */
    private boolean isVariable(String token) {
        return knownVariables.contains(token);
    }

    /**
     * 分割函数参数
     */
    private List<String> splitFunctionArgs(String params) {
        List<String> args = new ArrayList<>(0);
        int start = 0;
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < params.length(); i++) {
            char ch = params.charAt(i);
            if (quote != 0) {
                if (ch == '\\') {
                    i++;
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                // An unmatched ")" makes depth negative, and commas then stop splitting until
                // depth returns to 0.
                depth--;
            } else if (ch == ',' && depth == 0) {
                args.add(params.substring(start, i).trim());
                start = i + 1;
            }
        }
        // 添加最后一个参数
        if (start < params.length()) {
            args.add(params.substring(start).trim());
        }
        return args;
    }

    /**
     * 从IF函数表达式中提取第二个和第三个参数，并解析其类型
     *
     * @param expression IF函数表达式
     * @return 第二个和第三个参数的解析结果列表
     */
    public List<ParamValue> extractIfParameters(String expression) {
        List<ParamValue> result = new ArrayList<>(0);
        expression = expression.trim();
        // 检查是否是IF函数
        if (!expression.toUpperCase().startsWith("IF(") || !expression.endsWith(")")) {
            throw new KDBizException(ResManager.loadKDString("表达式不是IF函数", "IntegratedModeCalcFieldParser_2", "epm-epml-business", new Object[0]));
        }
        // 提取参数部分
        int openParenIndex = expression.indexOf('(');
        String params = expression.substring(openParenIndex + 1, expression.length() - 1).trim();
        // 分割参数
        List<String> args = splitFunctionArgs(params);
        if (args.size() != 3) {
            throw new KDBizException(ResManager.loadKDString("IF函数必须有3个参数", "IntegratedModeCalcFieldParser_3", "epm-epml-business", new Object[0]));
        }
        // 处理第二个和第三个参数
        for (int i = 1; i <= 2; i++) {
            String arg = args.get(i).trim();
            result.add(parseParamValue(arg));
        }
        return result;
    }

    /**
     * 解析参数值
     *
     * @param arg 参数字符串
     * @return 解析后的参数值对象
     */
    private ParamValue parseParamValue(String arg) {
        arg = arg.trim();
        // 处理字符串
        if ((arg.startsWith("'") && arg.endsWith("'")) ||
                (arg.startsWith("\"") && arg.endsWith("\""))) {
            // 去掉引号
            String value = arg.substring(1, arg.length() - 1);
            return new ParamValue(ParamValueType.STRING, value);
        }

        // 尝试解析为数字
        try {
            // 尝试解析为整数
            Integer.parseInt(arg);
            // A number keeps its original text, so "007" stays "007"; text beyond int range is
            // retried as a double.
            return new ParamValue(ParamValueType.NUMBER, arg);
        } catch (NumberFormatException e) {
            try {
                // 尝试解析为浮点数
                Double.parseDouble(arg);
                // Double.parseDouble also accepts forms such as "1e3" or "NaN", which are reported
                // as NUMBER.
                return new ParamValue(ParamValueType.NUMBER, arg);
            } catch (NumberFormatException ex) {
                // 不是数字，检查是否是变量
                if (knownVariables.contains(arg)) {
                    // Other text, including an expression like "amount * 2", is returned unchanged
                    // as STRING with no placeholder.
                    return new ParamValue(ParamValueType.VARIABLE, arg);
                } else {
                    // 既不是数字，也不是已知变量，视为字符串
                    return new ParamValue(ParamValueType.STRING, arg);
                }
            }
        }
    }

    /**
     * 从表达式中提取函数名称
     * 例如：从"IF(A > B, 'True', 'False')"中提取"IF"
     *
     * @param expression 表达式
     * @return 函数名称，如果不是函数表达式则返回null
     */
    public String extractFunctionName(String expression) {
        expression = expression.trim();
        // 查找左括号
        int openParenIndex = expression.indexOf('(');
        // 如果没有找到左括号，则不是函数表达式
        if (openParenIndex == -1) {
            return null;
        }

        // 提取函数名称
        String funcName = expression.substring(0, openParenIndex).trim();
        // No further check is made, so "(a+b)" gives an empty name and "a + f(x)" gives "A + F".
        return funcName.toUpperCase();
    }

    /**
     * Token类型枚举
     */
    private enum TokenType {
        VARIABLE,        // 变量
        IDENTIFIER,      // 标识符
        NUMBER,          // 数字
        STRING,          // 字符串
        COMPARISON_OPERATOR, // 比较操作符
        LOGICAL_OPERATOR,    // 逻辑操作符 (AND, OR)
        ARITHMETIC_OPERATOR, // 算术操作符 (+, -, *, /)
        PARENTHESIS,     // 括号
        WHITESPACE,      // 空白字符
        /**
         * VALUE is given to a leaf that parseExpression joined from two or more tokens and that is
         * not a known variable.
         */
        VALUE,          // 值
        OTHER,           // 其他
        EXPRESSION       // 表达式
    }

    /**
     * Token类，表示表达式中的一个标记
     */
    private static class Token {
        TokenType type;
        String value;

        Token(TokenType type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * 表达式节点类，用于构建表达式树
     */
    private static class ExpressionNode {
        TokenType type;
        String value;
        /**
         * Set only on leaves under a comparison; true keeps a variable's name instead of a
         * placeholder.
         */
        boolean isLeftOfComparison; // 是否在比较表达式的左侧
        /**
         * Set when parseExpression removed a bracket pair around this subtree, so rendering adds
         * the brackets back.
         */
        boolean parenthesized;
        ExpressionNode left;
        ExpressionNode right;

        ExpressionNode(Token token) {
            this.type = token.type;
            this.value = token.value;
            this.isLeftOfComparison = false;
            this.left = null;
            this.right = null;
        }
    }


    /**
     * 解析结果类，包含处理后的表达式和变量列表
     */
    public static class ParseResult {
        private final String processedExpression;
        /**
         * Names in the order their placeholders appear; a name used twice is listed twice.
         */
        private final List<String> variables;

        public ParseResult(String processedExpression, List<String> variables) {
            this.processedExpression = processedExpression;
            this.variables = variables;
        }

        public String getProcessedExpression() {
            return processedExpression;
        }

        public List<String> getVariables() {
            return variables;
        }

        @Override
        public String toString() {
            return "express: " + processedExpression + "\nvariable list: " + variables;
        }
    }



    /**
     * 参数值类型枚举
     */
    public enum ParamValueType {
        VARIABLE,    // 变量
        STRING,      // 字符串
        NUMBER       // 数字
    }

    /**
     * 参数值对象，包含参数的类型和值
     */
    public static class ParamValue {
        private final ParamValueType type;
        /**
         * For a quoted argument the quotes are already removed; otherwise the trimmed argument
         * text.
         */
        private final String value;

        public ParamValue(ParamValueType type, String value) {
            this.type = type;
            this.value = value;
        }

        public ParamValueType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "[" + type + ": " + value + "]";
        }
    }

}
