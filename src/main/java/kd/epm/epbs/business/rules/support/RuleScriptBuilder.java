/*
 * Collects script lines for a given model and business domain and joins them into one script text.
 */
package kd.epm.epbs.business.rules.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds an ad hoc rule script line by line, for a model and business domain, with optional
 * execution arguments.
 */
public class RuleScriptBuilder {

    private final long modelId;
    private final long bizDomainId;
    private final List<String> lines = new ArrayList<>();
    private Map<String, Object> args;

    public RuleScriptBuilder(long modelId, long bizDomainId) {
        this.modelId = modelId;
        this.bizDomainId = bizDomainId;
    }

    public RuleScriptBuilder append(String line) {
        // Returns the builder so calls can be chained; lines are kept in the order they were
        // added.
        lines.add(line);
        return this;
    }

    public String buildScript() {
        // Lines are joined with newlines, with none after the last; an empty builder gives an
        // empty string.
        return String.join("\n", lines);
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizDomainId() {
        return bizDomainId;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
