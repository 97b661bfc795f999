package app.reflect.proxy;

/**
 * Example: calls a method and a constructor through generated invokers. Run it with
 * {@code mvn -q compile exec:exec -Dexample=app.reflect.proxy.ProxyExample}.
 */
public class ProxyExample {

    public static void main(String[] args) throws Exception {
        MethodInvoker concat = ProxyGenerator.createMethodProxy(String.class.getMethod("concat", String.class));
        System.out.println("\"Hello, \".concat(\"world\") = " + concat.invoke("Hello, ", new Object[]{"world"}));

        MethodInvoker max = ProxyGenerator.createMethodProxy(Math.class.getMethod("max", int.class, int.class));
        System.out.println("Math.max(3, 7) = " + max.invoke(null, new Object[]{3, 7}));

        ConstructorInvoker builder = ProxyGenerator.createConstructorProxy(
                StringBuilder.class.getConstructor(String.class));
        StringBuilder made = (StringBuilder) builder.newInstance(new Object[]{"abc"});
        System.out.println("new StringBuilder(\"abc\").reverse() = " + made.reverse());
    }
}
