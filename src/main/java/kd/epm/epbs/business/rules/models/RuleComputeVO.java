/*
 * Holds a compute request: a scope as nested field conditions, and a list of jobs, each with its
 * own operands and remote calls. getCondition and getParams walk the same filterMap in the same
 * order, so the nth "?" in the condition text lines up with the nth parameter as long as the map
 * is not changed between the two calls. The outer map keeps insertion order by default; the order
 * of each inner map is whatever the caller's map gives.
 */
package kd.epm.epbs.business.rules.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A compute-platform request ("ComputeService" createAndSubmitRule): the scope as field conditions
 * and the jobs to run. The scope renders as SQL-like condition text with "?" and its values in
 * order (getCondition/getParams).
 */
public class RuleComputeVO {

    /**
     * Maps field number to condition text to values, e.g. {amt={">"=[10]}}; setFilterMap replaces
     * it with the caller's map.
     */
    private Map<String, Map<String, List<Object>>> filterMap = new LinkedHashMap<>();
    /**
     * Final; jobs are added only through addJobVO, and getJobs returns the live list.
     */
    private final List<JobVO> jobs = new ArrayList<>();

    public void setFilterMap(Map<String, Map<String, List<Object>>> filterMap) {
        this.filterMap = filterMap;
    }

    public Map<String, Map<String, List<Object>>> getFilterMap() {
        return filterMap;
    }

    /** Conditions ANDed: "f in (?,?)" for in/not in, "f is null" without values, else "f op ?". */
    public String getCondition() {
        StringJoiner sj = new StringJoiner(" and ");
        filterMap.forEach((field, conditions) -> conditions.forEach((cp, values) -> {
            // Worked example: {year={in=[1,2]}, amt={">"=[10]}, org={"is null"=[]}} gives "year in
            // (?,?) and amt > ? and org is null", and getParams gives [1, 2, 10].
            if ("in".equals(cp) || "not in".equals(cp)) {
                StringJoiner marks = new StringJoiner(",", "(", ")");
                values.forEach(v -> marks.add("?"));
                sj.add(field + " " + cp + " " + marks);
            } else if (cp.startsWith("is ")) {
                sj.add(field + " " + cp);
            } else {
                // Each value of any other operator adds its own ANDed clause, so {">"=[1, 5]}
                // gives "f > ? and f > ?"; an empty value list adds nothing.
                values.forEach(v -> sj.add(field + " " + cp + " ?"));
            }
        }));
        return sj.toString();
    }

    /** The values of getCondition's "?" marks, in order. */
    public List<Object> getParams() {
        List<Object> params = new ArrayList<>();
        filterMap.forEach((field, conditions) -> conditions.forEach((cp, values) -> {
            // Uses the same skip rule as getCondition, which keeps marks and values aligned.
            if (!cp.startsWith("is ")) {
                params.addAll(values);
            }
        }));
        return params;
    }

    public void addJobVO(JobVO job) {
        jobs.add(job);
    }

    public List<JobVO> getJobs() {
        return jobs;
    }

    /** One job: target type ("model"/"olap"), update target, dims, cols, metrics, express, params, env. */
    public static class JobVO {
        private String type;
        private String update;
        private String express;
        private List<String> dims = new ArrayList<>();
        private List<String> cols = new ArrayList<>();
        private List<String> metrics = new ArrayList<>();
        /**
         * params is final and only grows through the returned list, while the other lists and env
         * can be replaced by setters.
         */
        private final List<ExpressVO> params = new ArrayList<>();
        private Map<String, CommonApiParam> env = new HashMap<>();

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUpdate() {
            return update;
        }

        public void setUpdate(String update) {
            this.update = update;
        }

        public String getExpress() {
            return express;
        }

        public void setExpress(String express) {
            this.express = express;
        }

        public List<String> getDims() {
            return dims;
        }

        public void setDims(List<String> dims) {
            this.dims = dims;
        }

        public List<String> getCols() {
            return cols;
        }

        public void setCols(List<String> cols) {
            this.cols = cols;
        }

        public List<String> getMetrics() {
            return metrics;
        }

        public void setMetrics(List<String> metrics) {
            this.metrics = metrics;
        }

        public List<ExpressVO> getParams() {
            return params;
        }

        public Map<String, CommonApiParam> getEnv() {
            return env;
        }

        public void setEnv(Map<String, CommonApiParam> env) {
            this.env = env;
        }
    }

    /** One operand: its expression, source model, condition fields and its own scope. */
    public static class ExpressVO {
        private String express;
        private long bizmodelId;
        /**
         * conditionFields, condition and params have no defaults and stay null until set.
         */
        private List<String> conditionFields;
        private String condition;
        private List<Object> params;

        public String getExpress() {
            return express;
        }

        public void setExpress(String express) {
            this.express = express;
        }

        public long getBizmodelId() {
            return bizmodelId;
        }

        public void setBizmodelId(long bizmodelId) {
            this.bizmodelId = bizmodelId;
        }

        public List<String> getConditionFields() {
            return conditionFields;
        }

        public void setConditionFields(List<String> conditionFields) {
            this.conditionFields = conditionFields;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public List<Object> getParams() {
            return params;
        }

        public void setParams(List<Object> params) {
            this.params = params;
        }
    }

    /** A remote call the job makes: cloud, app, service, method and named arguments. */
    public static class CommonApiParam {
        private final String cloudId;
        private final String appId;
        private final String serviceName;
        private final String methodName;
        /**
         * A LinkedHashMap, so arguments keep the order they were added in; adding a key again
         * overwrites its value in place.
         */
        private final Map<String, Object> params = new LinkedHashMap<>();

        public CommonApiParam(String cloudId, String appId, String serviceName, String methodName) {
            this.cloudId = cloudId;
            this.appId = appId;
            this.serviceName = serviceName;
            this.methodName = methodName;
        }

        public void addParam(String key, Object value) {
            params.put(key, value);
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public String getCloudId() {
            return cloudId;
        }

        public String getAppId() {
            return appId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getMethodName() {
            return methodName;
        }
    }
}
