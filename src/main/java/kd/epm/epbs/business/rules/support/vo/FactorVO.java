/*
 * Collects what is known about one operand while a job is built. Conditions are appended in order
 * through add and read back as the same live list. The calculated field, its flag and the
 * unique-field list are each set on their own. The flag is kept apart from the field text, which
 * starts empty, so callers test hasCalculateField rather than the text.
 */
package kd.epm.epbs.business.rules.support.vo;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.Pair;

/**
 * One operand of a compute-platform job: its field/member conditions, the field it reads or writes
 * and the model's unique fields.
 */
public class FactorVO {

    /**
     * Final and created here, so add never meets null; the getter hands out this list itself, so a
     * caller's changes land here.
     */
    private final List<Pair<String, String>> specifiedCondition = new ArrayList<>();
    private String calculateField = "";
    private boolean hasCalculateField;
    /**
     * setUniqueFields stores the given list as is, null included.
     */
    private List<String> uniqueFields = new ArrayList<>();

    public void add(Pair<String, String> condition) {
        specifiedCondition.add(condition);
    }

    public List<Pair<String, String>> getSpecifiedCondition() {
        return specifiedCondition;
    }

    public String getCalculateField() {
        return calculateField;
    }

    public void setCalculateField(String calculateField) {
        this.calculateField = calculateField;
    }

    public boolean hasCalculateField() {
        return hasCalculateField;
    }

    public void setHasCalculateField(boolean hasCalculateField) {
        this.hasCalculateField = hasCalculateField;
    }

    public List<String> getUniqueFields() {
        return uniqueFields;
    }

    public void setUniqueFields(List<String> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }
}
