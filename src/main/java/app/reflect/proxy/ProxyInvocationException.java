package app.reflect.proxy;

/**
 * Wraps whatever a generated invoker's call throws.
 */
public class ProxyInvocationException extends RuntimeException {

    public ProxyInvocationException(Throwable cause) {
        super(cause);
    }
}
