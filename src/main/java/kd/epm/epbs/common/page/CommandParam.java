package kd.epm.epbs.common.page;

import java.io.Serializable;

import kd.epm.epbs.common.page.dispatcher.CustomEventDispatcher;

/**
 * A method call one page sends to another: source entity, target form, method and arguments, whether the
 * target is the sender's parent page, and the dispatcher that delivers it.
 */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sourceEntityId;
    private final String targetFormId;
    private final String methodName;
    private final Object[] args;
    private boolean invokeParent;
    private CustomEventDispatcher dispatcher;

    public CommandParam(String sourceEntityId, String targetFormId, String methodName, Object[] args) {
        this.sourceEntityId = sourceEntityId;
        this.targetFormId = targetFormId;
        this.methodName = methodName;
        this.args = args;
    }

    public String getSourceEntityId() {
        return sourceEntityId;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    public boolean isInvokeParent() {
        return invokeParent;
    }

    public void setIsInvokeParent() {
        this.invokeParent = true;
    }

    public CustomEventDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(CustomEventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
