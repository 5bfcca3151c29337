// Stand-in for the platform's operation context: the form and operation the current thread runs
// for. The host start binds one with set(...) when it runs an operation.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private String formId;
    private String opMethod;

    public OperationContext(String formId, String opMethod) {
        this.formId = formId;
        this.opMethod = opMethod;
    }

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

    public String getOpMethod() {
        return opMethod;
    }
}
