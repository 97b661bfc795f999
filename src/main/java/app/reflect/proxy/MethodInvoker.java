package app.reflect.proxy;

import java.lang.reflect.Member;

/**
 * Calls one method directly; ProxyGenerator.createMethodProxy writes the implementation.
 */
public interface MethodInvoker {

    /**
     * @param target the object to call the method on, ignored for a static method
     * @param args   the arguments, primitives boxed
     * @return the result, a primitive boxed, null for void
     * @throws ProxyInvocationException wrapping anything the call throws
     */
    Object invoke(Object target, Object[] args);

    Member getMember();
}
