// Stand-in for the host's operation context: the form operation running on this thread, if any.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String formId;
    private String formName;
    private String opKey;
    private String opMethod;

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext ctx) {
        CURRENT.set(ctx);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }
}
