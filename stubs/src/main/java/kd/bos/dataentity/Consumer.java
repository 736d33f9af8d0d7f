// Stand-in for the host's one-argument callback.
package kd.bos.dataentity;

public interface Consumer<T> {

    void accept(T t);
}
