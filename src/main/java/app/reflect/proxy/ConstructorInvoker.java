package app.reflect.proxy;

import java.lang.reflect.Member;

/**
 * Calls one constructor directly; ProxyGenerator.createConstructorProxy writes the implementation.
 */
public interface ConstructorInvoker {

    /**
     * @param args the arguments, primitives boxed
     * @return the new object
     * @throws ProxyInvocationException wrapping anything the call throws
     */
    Object newInstance(Object[] args);

    Member getMember();
}
