/*
 * A static helper whose entry point turns each row into a QFilter with toQFilter and lays the rows
 * and their brackets out as a flat token list. The recursive fold then combines those tokens
 * through join. Each row token pairs its filter, which may be null, with the row's logic, while
 * bracket tokens hold only "(" or ")". A shared one-element cursor array carries the read position
 * through the recursion. Numbers and dates are converted before each filter is built.
 */
package kd.epm.epbs.business.integratedmode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

/**
 * Turns the filter rows of a flow node into one QFilter. Rows are folded left to right, each joined to
 * the one before by the earlier row's logic ("or", else "and"); a bracketed run is folded first and then
 * joined as one. "in"/"not in" values are newline-separated; "variable" rows take the variable's values
 * ("=" for one value, "in" for a list) and are left out when the variable has none.
 */
public class FilterConverterService {

    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(FilterConverterService.class);
    /**
     * Data types are matched exactly, so an uppercase "Decimal" is treated as text.
     */
    private static final List<String> NUMBERS = Arrays.asList("bigint", "integer", "long", "decimal", "bigdecimal", "double");
    private static final List<String> IN_NOT_IN = Arrays.asList("in", "not in");

    private FilterConverterService() {
    }

    /**
     * Null when there are no rows, none yields a condition, or a date cannot be read (logged). A number
     * that cannot be read counts as 0, or is left out of an "in"/"not in" list (logged).
     */
    public static QFilter convertToQFilter(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap) {
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        try {
            List<Object[]> tokens = new ArrayList<>();
            for (SolutionFilterProps row : filters) {
                // Each non-blank character of the brace text counts as one bracket, so "((" opens
                // two.
                for (int i = 0; i < length(row.getBracesLeft()); i++) {
                    tokens.add(new Object[] {"("});
                }
                tokens.add(new Object[] {toQFilter(row, variableValueMap), row.getLogic()});
                for (int i = 0; i < length(row.getBracesRight()); i++) {
                    tokens.add(new Object[] {")"});
                }
            }
            // The one-element array is the cursor that every recursive fold advances, so a nested
            // fold leaves the outer one just past its ")".
            return (QFilter) fold(tokens, new int[] {0})[0];
        } catch (RuntimeException e) {
            // A date that will not parse lands here and voids the whole filter, not just its row.
            logger.error(e);
            return null;
        }
    }

    /**
     * Folds tokens from pos[0] up to the closing bracket of this level (or the end). Gives the filter and
     * the logic of the last row folded, which joins the whole run to what follows it.
     */
    private static Object[] fold(List<Object[]> tokens, int[] pos) {
        QFilter result = null;
        String logic = null;
        while (pos[0] < tokens.size()) {
            Object[] token = tokens.get(pos[0]++);
            Object[] part;
            if ("(".equals(token[0])) {
                part = fold(tokens, pos);
            } else if (")".equals(token[0])) {
                break;
            } else {
                part = token;
            }
            // Each part is joined using the logic of the part before it. Example: A(or), then "("
            // B(and) C(or) ")", then D. The bracket folds to B and C and is joined to A by "or",
            // and D is joined by C's "or", giving (A or (B and C)) or D.
            result = join(result, (QFilter) part[0], logic);
            // Updated even when the part was null, so a row that was left out still decides how
            // the next row is joined.
            logic = (String) part[1];
        }
        return new Object[] {result, logic};
    }

    private static QFilter join(QFilter result, QFilter part, String logic) {
        if (part == null) {
            return result;
        }
        if (result == null) {
            return part;
        }
        return "or".equalsIgnoreCase(logic) ? result.or(part) : result.and(part);
    }

    private static QFilter toQFilter(SolutionFilterProps filter, Map<String, Object> vars) {
        String condition = filter.getCondition();
        boolean number = NUMBERS.contains(filter.getDataType());
        if ("variable".equals(condition)) {
            // The row's value is the variable's name, looked up by its string form.
            Object v = vars == null ? null : vars.get(String.valueOf(filter.getValue()));
            if (v instanceof List) {
                return ((List<?>) v).isEmpty() ? null : new QFilter(filter.getFieldNumber(), "in", new ArrayList<>((List<?>) v));
            }
            return v == null ? null : new QFilter(filter.getFieldNumber(), "=", v);
        }
        if ("is null".equals(condition) || "is not null".equals(condition)) {
            return new QFilter(filter.getFieldNumber(), condition, null);
        }
        if (IN_NOT_IN.contains(condition)) {
            // Example for a number type: "1\n x\n3" gives [1, 3] and logs x. Text values are split
            // but not trimmed, and a null value becomes a list holding one empty string.
            String value = Objects.isNull(filter.getValue()) ? "" : filter.getValue().toString();
            List<Object> values = new ArrayList<>();
            for (String s : value.split("\n")) {
                Object v = number ? number(s.trim()) : s;
                if (v != null) {
                    values.add(v);
                }
            }
            return new QFilter(filter.getFieldNumber(), condition, values);
        }
        Object value = filter.getValue();
        if (number) {
            BigDecimal n = number(String.valueOf(value));
            // Unreadable numbers become 0 here, unlike in "in" lists, where they are dropped.
            value = n == null ? BigDecimal.ZERO : n;
        } else if ("datetime".equals(filter.getDataType())) {
            // Only an ISO local date without a time parses, and the result is that day's start in
            // the system time zone. A failure throws on to convertToQFilter.
            LocalDate day = LocalDate.parse(String.valueOf(value), DateTimeFormatter.ISO_LOCAL_DATE);
            value = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return new QFilter(filter.getFieldNumber(), condition, value);
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s);
        } catch (RuntimeException e) {
            logger.error(e);
            return null;
        }
    }

    private static int length(String s) {
        return s == null ? 0 : s.trim().length();
    }
}
