/*
 * Base for rule-engine functions. Like NormalFormula it stores results under the UUID, and it
 * takes the function name from the class's RuleFunction annotation unless a subclass overrides
 * getName.
 */
package kd.epm.epbs.business.rules.support.formulas;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.formula.model.Formula;
import kd.epm.epbs.business.rules.annotation.RuleFunction;

public class RuleFormula extends Formula {

    protected static final Log LOG = LogFactory.getLog(RuleFormula.class);
    
    
    private String name;

    /**
     * 填充值
     *
     * @param result
     */
    @Override
    public void fillBack(Map<String, Object> result) {
        this.setValue(result.get(this.getKey()));
    }

    @Override
    public String getKey() {
        return getUUID();
    }

    @Override
    public String getName() {
        // The annotation value is read once and cached in name.
        if (Objects.nonNull(name)) {
            return name;
        }

        if (this.getClass().isAnnotationPresent(RuleFunction.class)) {
            name = this.getClass().getAnnotation(RuleFunction.class).value();
        } else {
            // Without the annotation, name stays null, so every call logs this warning again and
            // returns null.
            LOG.warn("方法缺失注解@RuleFormula");
        }

        return name;
    }
}
