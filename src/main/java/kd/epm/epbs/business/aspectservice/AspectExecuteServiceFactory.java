/*
 * Hands out one shared RuleExecuteService, which passes a parameter's rules and arguments to
 * RuleExecuteServiceHelper.executeRealBizRules and returns that call's result unchanged.
 */
package kd.epm.epbs.business.aspectservice;

import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

/**
 * The services that run a piece of work inside the aspects of its provider.
 */
public class AspectExecuteServiceFactory {

    /**
     * Created once when the class loads and holds no state; getRuleExecuteService always returns
     * this same instance.
     */
    private static final RuleExecuteService RULE_EXECUTE_SERVICE = new RuleExecuteService();

    public static RuleExecuteService getRuleExecuteService() {
        return RULE_EXECUTE_SERVICE;
    }

    /** Runs rules: the result is the map of failed rule ids to their messages. */
    public static class RuleExecuteService {

        public Object executeWithAspectService(RuleExecuteParameter parameter, AspectServiceProvider provider) {
            return RuleExecuteServiceHelper.executeRealBizRules(parameter.getRules(), parameter.getArgs());
        }
    }
}
