// Stand-in for the platform's service dispatch: calls a service of another application, registered
// here under its cloud, application and service names.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import standin.bdm.AllEInvoiceInputHelper;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = Map.of(
            "imc/bdm/AllEInvoiceInputHelper", new AllEInvoiceInputHelper());

    /** Calls the public method of that name and argument count on the registered service. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = SERVICES.get(cloud + "/" + app + "/" + service);
        if (target == null) {
            throw new IllegalStateException("no service registered: " + cloud + "/" + app + "/" + service);
        }
        int count = args == null ? 0 : args.length;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == count) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + method + " on " + service);
    }
}
