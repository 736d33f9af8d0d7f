/*
 * Carries the model id a rule run is keyed by. Instances come only from getRuleServiceProvider,
 * since the constructor is private, and the id never changes after construction.
 */
package kd.epm.epbs.business.aspectservice;

/**
 * Which aspect services wrap a run, chosen by the model of the run's first rule. No model of
 * this module registers one, so the run goes straight to the rules.
 */
public class AspectServiceProvider {

    private final Long modelId;

    private AspectServiceProvider(Long modelId) {
        this.modelId = modelId;
    }

    public static AspectServiceProvider getRuleServiceProvider(Long modelId) {
        return new AspectServiceProvider(modelId);
    }

    public Long getModelId() {
        return modelId;
    }
}
