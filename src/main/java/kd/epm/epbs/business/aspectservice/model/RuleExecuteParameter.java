/*
 * Holds the rule list and argument map of one run and is created only through create.
 * RuleExecuteService reads both through the getters.
 */
package kd.epm.epbs.business.aspectservice.model;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.api.Rules;

/**
 * The rules of one run and its arguments, as the rule execute service receives them.
 */
public class RuleExecuteParameter {

    /**
     * Both references are kept as given, so the caller's own list and map are the ones the rules
     * receive.
     */
    private final List<Rules> rules;
    private final Map<String, Object> args;

    private RuleExecuteParameter(List<Rules> rules, Map<String, Object> args) {
        this.rules = rules;
        this.args = args;
    }

    public static RuleExecuteParameter create(List<Rules> rules, Map<String, Object> args) {
        return new RuleExecuteParameter(rules, args);
    }

    public List<Rules> getRules() {
        return rules;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
