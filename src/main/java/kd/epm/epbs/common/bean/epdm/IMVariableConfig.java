/*
 * Bean for one variable: its number, name, enabled flag and a nested Value. Both setters that take
 * an object replace null with a fresh empty one, so getValue and getMemberNumbers never return
 * null. For v_year and v_period only offset counts: an offset of -1 moves year Y to Y-1, and 0
 * keeps the current one. For other variables dataType and memberNumbers carry the meaning.
 */
package kd.epm.epbs.common.bean.epdm;

import java.util.ArrayList;
import java.util.List;

/**
 * A variable of an integrated model (stored as JSON in the storage scheme's varcfg). v_year and v_period
 * take the current year or month moved by the offset; any other variable stands for its member numbers.
 */
public class IMVariableConfig {
    private String number;
    private String name;
    private boolean enabled;
    private Value value = new Value();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        // Null becomes an empty Value, so readers can call getValue().getOffset() without a null
        // check and get 0.
        this.value = value == null ? new Value() : value;
    }

    /** The variable's value: an offset for year and period, or member numbers of a given data type. */
    public static class Value {
        private int offset;
        private String dataType;
        /**
         * Initial capacity 0, since year and period variables keep no members; the setter keeps it
         * non-null.
         */
        private List<String> memberNumbers = new ArrayList<>(0);

        public int getOffset() {
            return offset;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public String getDataType() {
            return dataType;
        }

        public void setDataType(String dataType) {
            this.dataType = dataType;
        }

        public List<String> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<String> memberNumbers) {
            // Null becomes an empty list, so callers can iterate without a check. A non-null list
            // is kept as given, not copied, so later changes to it show here.
            this.memberNumbers = memberNumbers == null ? new ArrayList<>(0) : memberNumbers;
        }
    }
}
