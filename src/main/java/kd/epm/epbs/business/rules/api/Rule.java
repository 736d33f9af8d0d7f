/*
 * A rule piece exposes its id, priority, business model and rule type alongside the script text of
 * ScriptInfo, and orders itself for the TreeSet in Rules.
 */
package kd.epm.epbs.business.rules.api;

import kd.bos.script.ScriptInfo;
import kd.epm.epbs.common.enums.RuleTypeEnum;

/**
 * One piece of script of a rule (规则逻辑). Rules keeps its pieces in a TreeSet: they run by
 * priority, and pieces of equal priority by name and then content, so two different pieces are
 * never taken for one.
 */
public interface Rule extends ScriptInfo, Comparable<Rule> {

    long getId();

    int getPriority();

    long getBizModelId();

    RuleTypeEnum getRuleType();

    @Override
    default int compareTo(Rule o) {
        int c = Integer.compare(getPriority(), o.getPriority());
        if (c == 0) {
            // String.valueOf turns a null name or content into "null", so comparing never throws.
            // Example: priorities 1 and 2 order by number alone, and at equal priority the name
            // "a" comes before "b".
            c = String.valueOf(getName()).compareTo(String.valueOf(o.getName()));
        }
        if (c == 0) {
            c = String.valueOf(getContent()).compareTo(String.valueOf(o.getContent()));
        }
        return c;
    }
}
