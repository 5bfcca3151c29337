/*
 * Stand-in for the platform's channel to the browser: control methods queued for the client.
 */
package kd.bos.form;

public interface IClientViewProxy {

    /** Queues a call of the client control's method, sent with the next answer. */
    void preInvokeControlMethod(String key, String methodName, Object... args);
}
