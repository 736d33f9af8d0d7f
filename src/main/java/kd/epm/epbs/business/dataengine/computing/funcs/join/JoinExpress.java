/*
 * Holds the settings of a join step as a serializable bean that the join functions reach through
 * their express field. Of these settings, the shown join code reads only pk, in
 * UpsertJoinFunction.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.join;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * A JOIN express: the joined node numbers under "left" and "right", the key pairs, how rows are combined and
 * the key column of an UPSERT.
 */
public class JoinExpress extends FuncExpress {

    private static final long serialVersionUID = 1L;

    /**
     * No field has a default, so every getter returns null until its setter has run.
     */
    private Map<String, String> numbers;
    private List<Map<String, String>> on;
    private String selectType;
    /**
     * UpsertJoinFunction compares this with output field names ignoring case; when it is null, no
     * field matches and the left key is kept.
     */
    private String pk;

    public Map<String, String> getNumbers() {
        return numbers;
    }

    public void setNumbers(Map<String, String> numbers) {
        this.numbers = numbers;
    }

    public List<Map<String, String>> getOn() {
        return on;
    }

    public void setOn(List<Map<String, String>> on) {
        this.on = on;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }
}
