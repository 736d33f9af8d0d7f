// Stand-in for the rules app's (emr) remote "RuleExecuteMsService": loads each requested rule and runs the batch here.
package kd.epm.emr.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;

public class RuleExecuteMsServiceStandIn {

    public Map<Long, String> executeBizRules(List<RuleExecuteRequestParam> params, BizRuleExecParam executeParam) {
        List<Rules> rules = new ArrayList<>();
        for (RuleExecuteRequestParam p : params) {
            rules.add(new Rules(p.getModelId(), p.getRuleId()) {
            });
        }
        return RuleExecuteServiceHelper.executeBizRules(rules, executeParam);
    }
}
