/*
 * Holds one row of a filter list as the designer edits it; every value stays null until set, and
 * nothing here checks it. Rows are read in order: bracesLeft and bracesRight group rows, and logic
 * joins a row to the next. So "(a and b) or c" takes three rows: the first with bracesLeft "(" and
 * logic "and", the second with bracesRight ")" and logic "or", and the third for c.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * One row of a filter list: field, condition and value, with optional brackets and the logic ("and"/"or")
 * that joins it to the next row. Condition "variable" means the value is a variable number.
 */
public class SolutionFilterProps {
    private String fieldNumber;
    private String condition;
    /**
     * Kept as Object so it can hold a literal of any type or, when condition is "variable", a
     * variable number.
     */
    private Object value;
    private String dataType;
    private String bracesLeft;
    private String bracesRight;
    private String logic;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getBracesLeft() {
        return bracesLeft;
    }

    public void setBracesLeft(String bracesLeft) {
        this.bracesLeft = bracesLeft;
    }

    public String getBracesRight() {
        return bracesRight;
    }

    public void setBracesRight(String bracesRight) {
        this.bracesRight = bracesRight;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
