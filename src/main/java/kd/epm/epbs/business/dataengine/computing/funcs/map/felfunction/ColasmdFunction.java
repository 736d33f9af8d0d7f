/*
 * Evaluates an arithmetic expression string with BigDecimal and returns the result rounded to two
 * places. calculateMathExpression scans the text once, keeping a stack of numbers and a stack of
 * pending operators and parentheses. A binary operator first applies any stacked operator of equal
 * or higher priority. A closing parenthesis applies operators back to its opening one, and
 * whatever remains is applied at the end. A minus at the start, after '(' or after another
 * operator is read as the sign of the next number.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map.felfunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.computing.fel.function.CommonFunction;

/**
 * COLASMD(expression) - 数学表达式计算函数
 * 支持标准数学运算符和科学计数法
 * 示例参数：
 * "123+456*78-9/2"             -> 正常表达式（包含四则运算）
 * "0.123+456E-3"               -> 正数：科学计数法
 * "(-0.123+456E-3)"            -> 负数：科学计数法加括号,
 * "111*(22+(-3-(4-5)+6))-9"    ->  // 多层括号；
 */
public class ColasmdFunction extends CommonFunction {

    /**
     * Decimal places of the returned value.
     */
    private static final int RESULT_SCALE = 2;
    /**
     * Decimal places kept by each division before the final rounding.
     */
    private static final int CALC_SCALE = 10;

    @Override
    public String getName() {
        return "COLASMD";
    }

    @Override
    public Object call(Object[] arguments) {
        if (arguments == null || arguments.length == 0) {
            throw new IllegalArgumentException(ResManager.loadKDString("COLASMD函数需要1个参数：四则运算表达式", "ColasmdFunction_1",
                    "epm-epbs-business"));
        }

        // Only the first argument is used. A null argument becomes the text "null", which is
        // rejected as an illegal character.
        String expression = String.valueOf(arguments[0]).trim();
        if (expression.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("COLASMD函数的表达式参数不能为空", "ColasmdFunction_2",
                    "epm-epbs-business"));
        }

        BigDecimal result = calculateMathExpression(expression);
        // HALF_UP to two places: "10/3" divides to 3.3333333333, which is returned as 3.33.
        return result.setScale(RESULT_SCALE, RoundingMode.HALF_UP);
    }


    /**
     * 计算数学表达式，支持科学计数法
     */
    private BigDecimal calculateMathExpression(String expression) {
        // Whitespace is removed first, so "1 2+3" is read as 12+3 = 15.
        expression = expression.replaceAll("\\s+", "");
        if (expression.isEmpty()) {
            return BigDecimal.ZERO;
        }

        Stack<BigDecimal> numbers = new Stack<>();
        Stack<Character> operators = new Stack<>();

        int i = 0;
        int n = expression.length();

        while (i < n) {
            char c = expression.charAt(i);

            // 数字处理
            if (Character.isDigit(c) || c == '.') {
                StringBuilder numStr = new StringBuilder();
                // Tracks the dot so that "1.2.3" throws before reaching BigDecimal.
                boolean hasDot = false;

                // 正常数字解析
                while (i < n && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    char ch = expression.charAt(i);
                    if (ch == '.') {
                        if (hasDot) {
                            throw new IllegalArgumentException(ResManager.loadKDString("数字格式错误：多个小数点", "ColasmdFunction_3", "epm-epbs-business"));
                        }
                        hasDot = true;
                    }
                    numStr.append(ch);
                    i++;
                }

                // 科学计数法解析
                if (i < n && (expression.charAt(i) == 'e' || expression.charAt(i) == 'E')) {
                    // The exponent marker, an optional sign and at least one digit are appended so
                    // BigDecimal parses the whole literal: "456E-3" becomes 0.456.
                    numStr.append(expression.charAt(i));
                    i++;

                    // 处理指数部分的符号
                    if (i < n && (expression.charAt(i) == '+' || expression.charAt(i) == '-')) {
                        numStr.append(expression.charAt(i));
                        i++;
                    }

                    // 处理指数部分的数字
                    if (i >= n || !Character.isDigit(expression.charAt(i))) {
                        throw new IllegalArgumentException(ResManager.loadKDString("科学计数法格式错误：指数部分缺少数字", "ColasmdFunction_4", "epm-epbs-business"));
                    }

                    while (i < n && Character.isDigit(expression.charAt(i))) {
                        numStr.append(expression.charAt(i));
                        i++;
                    }
                }

                String numString = numStr.toString();
                if (numString.equals(".") || numString.isEmpty()) {
                    throw new IllegalArgumentException(ResManager.loadKDString("数字格式错误", "ColasmdFunction_5", "epm-epbs-business"));
                }
                // A leading dot gets a zero, so ".5" is parsed as 0.5.
                if (numString.startsWith(".")) {
                    numString = "0" + numString;
                }
                numbers.push(new BigDecimal(numString));

            } else if (c == '(') {
                operators.push(c);
                i++;
            } else if (c == ')') {
                // Applies operators back to the nearest '(' and then drops it. A ')' with no '('
                // applies everything stacked and is otherwise ignored.
                while (!operators.isEmpty() && operators.peek() != '(') {
                    applyOperator(numbers, operators.pop());
                }
                if (!operators.isEmpty() && operators.peek() == '(') {
                    operators.pop();
                }
                i++;
            } else if (isOperator(c)) {
                // Example: in "3*-2" the '-' follows '*', so "-2" is read as one number and the
                // result is -6.
                boolean isUnaryMinus = (c == '-' && isUnaryMinusContext(expression, i));

                if (isUnaryMinus) {
                    // 处理负号
                    i++;
                    // The sign must be followed directly by a number, so "-(2+3)" leaves only "-"
                    // and throws a format error.
                    StringBuilder numStr = new StringBuilder("-");
                    boolean hasDot = false;

                    while (i < n && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                        char ch = expression.charAt(i);
                        if (ch == '.') {
                            if (hasDot) {
                                throw new IllegalArgumentException(ResManager.loadKDString("数字格式错误：多个小数点", "ColasmdFunction_3", "epm-epbs-business"));
                            }
                            hasDot = true;
                        }
                        numStr.append(ch);
                        i++;
                    }

                    if (i < n && (expression.charAt(i) == 'e' || expression.charAt(i) == 'E')) {
                        numStr.append(expression.charAt(i));
                        i++;

                        if (i < n && (expression.charAt(i) == '+' || expression.charAt(i) == '-')) {
                            numStr.append(expression.charAt(i));
                            i++;
                        }

                        if (i >= n || !Character.isDigit(expression.charAt(i))) {
                            throw new IllegalArgumentException(ResManager.loadKDString("科学计数法格式错误：指数部分缺少数字", "ColasmdFunction_4", "epm-epbs-business"));
                        }

                        while (i < n && Character.isDigit(expression.charAt(i))) {
                            numStr.append(expression.charAt(i));
                            i++;
                        }
                    }

                    String numString = numStr.toString();
                    if (numString.equals("-") || numString.equals("-.")) {
                        throw new IllegalArgumentException(ResManager.loadKDString("数字格式错误", "ColasmdFunction_5", "epm-epbs-business"));
                    }
                    // "-.5" is rewritten to "-0.5".
                    if (numString.startsWith("-.")) {
                        numString = "-0." + numString.substring(2);
                    }
                    numbers.push(new BigDecimal(numString));
                } else {
                    // Popping on equal priority makes operators left-associative: in "8-3-2", 8-3
                    // is applied first, giving 5-2 = 3. A higher priority waits: in "2+3*4", '*'
                    // stacks above '+', giving 2+12 = 14.
                    while (!operators.isEmpty() && operators.peek() != '(' &&
                            getPriority(operators.peek()) >= getPriority(c)) {
                        applyOperator(numbers, operators.pop());
                    }
                    operators.push(c);
                    i++;
                }

            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("表达式包含非法字符: %s", "ColasmdFunction_6", "epm-epbs-business"), c));
            }
        }
        // A '(' still stacked reaches applyOperator and raises an exception, so "(1+2" fails.
        while (!operators.isEmpty()) {
            applyOperator(numbers, operators.pop());
        }
        // Input with no numbers, such as "()", yields zero.
        if (numbers.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The top number is returned, so "(2)(3)" gives 3.
        return numbers.pop();
    }

    /**
     * A minus is a sign at position 0 or right after '(' or an operator; after a digit or ')' it
     * is subtraction.
     */
    private boolean isUnaryMinusContext(String expression, int position) {
        if (position == 0) {
            return true;
        }
        char prevChar = expression.charAt(position - 1);
        return prevChar == '(' || isOperator(prevChar);
    }

    private boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/';
    }

    /**
     * '(' and any other character get 0, but the operator loop stops at '(' before comparing.
     */
    private int getPriority(char operator) {
        switch (operator) {
            case '+':
            case '-':
                return 1;
            case '*':
            case '/':
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 应用运算符
     */
    private void applyOperator(Stack<BigDecimal> numbers, char operator) {
        // The right operand is popped first, so for "7-2" b is 2 and a is 7.
        if (numbers.size() < 2) {
            throw new IllegalArgumentException(ResManager.loadKDString("运算符需要两个操作数", "ColasmdFunction_7", "epm-epbs-business"));
        }

        BigDecimal b = numbers.pop();
        BigDecimal a = numbers.pop();
        BigDecimal result;

        switch (operator) {
            case '+':
                result = a.add(b);
                break;
            case '-':
                result = a.subtract(b);
                break;
            case '*':
                result = a.multiply(b);
                break;
            case '/':
                // compareTo treats 0 and 0.00 alike, which BigDecimal.equals would not, so every
                // zero divisor is rejected.
                if (b.compareTo(BigDecimal.ZERO) == 0) {
                    throw new IllegalArgumentException(ResManager.loadKDString("除数不能为零", "ColasmdFunction_8", "epm-epbs-business"));
                }
                result = a.divide(b, CALC_SCALE, RoundingMode.HALF_UP);
                break;
            default:
                throw new IllegalArgumentException(ResManager.loadKDString("不支持的运算符", "ColasmdFunction_9", "epm-epbs-business"));
        }

        numbers.push(result);
    }
}
