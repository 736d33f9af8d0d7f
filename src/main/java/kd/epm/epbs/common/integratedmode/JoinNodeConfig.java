/*
 * Holds a join node's settings: which join to run, the ids of the two upstream nodes that feed it,
 * the field pairs that must match, and the output fields with their checked state. The join kind
 * defaults to Inner, and its code is the text handed on to the data engine. Every other value
 * stays null or empty until a setter fills it.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A join node: its kind, the two inputs, the field pairs matched, and the checked state of the fields
 * it passes on.
 */
public class JoinNodeConfig {
    private JoinType joinType = JoinType.Inner;
    /**
     * Null until set; node1 of this object is the left input and node2 the right.
     */
    private JoinNodeId joinNodeId;
    private List<JoinField> joinFields = new ArrayList<>(0);
    private List<TableField> tableFields = new ArrayList<>(0);

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public JoinNodeId getJoinNodeId() {
        return joinNodeId;
    }

    public void setJoinNodeId(JoinNodeId joinNodeId) {
        this.joinNodeId = joinNodeId;
    }

    public List<JoinField> getJoinFields() {
        return joinFields;
    }

    /**
     * Null becomes a fresh empty list, so callers can iterate getJoinFields without a null check.
     */
    public void setJoinFields(List<JoinField> joinFields) {
        this.joinFields = joinFields == null ? new ArrayList<>(0) : joinFields;
    }

    public List<TableField> getTableFields() {
        return tableFields;
    }

    public void setTableFields(List<TableField> tableFields) {
        this.tableFields = tableFields;
    }

    /** Join kinds; the code is the data engine's join function. */
    public enum JoinType {
        /**
         * Each constant carries its lower-case engine code; for example, Left.getCode() gives
         * "left" and Full.getCode() gives "full".
         */
        Inner("inner"), Left("left"), Right("right"), Full("full");

        private final String code;

        JoinType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** A matched pair: field1 of the left input equals field2 of the right input (output column names). */
    public static class JoinField {
        private String field1;
        private String field2;

        public String getField1() {
            return field1;
        }

        public void setField1(String field1) {
            this.field1 = field1;
        }

        public String getField2() {
            return field2;
        }

        public void setField2(String field2) {
            this.field2 = field2;
        }
    }
}
