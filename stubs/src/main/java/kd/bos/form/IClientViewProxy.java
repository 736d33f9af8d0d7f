// Stand-in for the host's client proxy of a view: what the client posted, and actions sent back to it.
package kd.bos.form;

public interface IClientViewProxy {

    Object getViewState(String key);

    void addAction(String action, Object param);

    void preInvokeControlMethod(String key, String method, Object... args);
}
