// Stand-in for the host's dispatch service of an app.
package kd.bos.service;

public interface DispatchService {

    Object invoke(String factory, String serviceName, String methodName, Object... params);
}
