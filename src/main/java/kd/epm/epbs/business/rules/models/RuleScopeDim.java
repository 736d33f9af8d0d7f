/*
 * A serializable description of the members picked for one field of a config rule, with a toString
 * that renders them as readable text.
 */
package kd.epm.epbs.business.rules.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The scope of one field of a config rule: the field and its members, each with an optional range
 * (MemberRangeEnum name: B, C, D or H; none means the member itself).
 */
public class RuleScopeDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldNumber;
    private List<ScopeMember> members = new ArrayList<>();

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public List<ScopeMember> getMembers() {
        return members;
    }

    public void setMembers(List<ScopeMember> members) {
        this.members = members;
    }

    @Override
    public String toString() {
        // A null field number prints as "null".
        StringBuilder sb = new StringBuilder(String.valueOf(fieldNumber)).append(':');
        // Each member prints as number or number/range followed by a space; e.g. field Account
        // with A1 (range D) and A2 (no range) gives "Account:A1/D A2", and trim drops the trailing
        // space.
        members.forEach(m -> sb.append(m.getNumber()).append(m.getRange() == null ? "" : "/" + m.getRange()).append(' '));
        return sb.toString().trim();
    }

    public static class ScopeMember implements Serializable {

        private static final long serialVersionUID = 1L;

        private String number;
        private String range;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }
    }
}
