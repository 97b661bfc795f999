/*
 * Checks that generated invokers call instance, static, interface, void and many-parameter methods
 * and constructors, box primitive results, keep same-named overloads apart, wrap thrown
 * exceptions, and resolve a class method to its interface declaration. One test switches the
 * generator's private static classVersion field through reflection and restores it afterwards.
 */
package app.reflect.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProxyGeneratorTest {

    /**
     * Fixture whose public constructors all funnel into the private one, so each test can read the
     * resulting text.
     */
    public static class Target {
        public final String text;
        public int calls;

        public Target() {
            this("none");
        }

        /**
         * Goes through repeat, so a negative count throws IllegalStateException from inside the
         * constructor.
         */
        public Target(String text, int times) {
            this(repeat(text, times));
        }

        private Target(String text) {
            this.text = text;
        }

        public Target(int a, int b, int c, int d, int e, int f, String g) {
            this(seven(a, b, c, d, e, f, g));
        }

        public String join(String other, Integer count) {
            return text + other + count;
        }

        public void touch() {
            calls++;
        }

        public static long add(int a, long b, double c) {
            // Mixes int, long and double parameters; 1 + 2L + (long) 10.9 gives 13.
            return a + b + (long) c;
        }

        public static String seven(int a, int b, int c, int d, int e, int f, String g) {
            // The leading empty string makes every + a concatenation: 1 to 6 and "g" give
            // "123456g".
            return "" + a + b + c + d + e + f + g;
        }

        public static String repeat(String text, int times) {
            if (times < 0) {
                throw new IllegalStateException("negative");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < times; i++) {
                sb.append(text);
            }
            return sb.toString();
        }
    }

    private static MethodInvoker proxy(Class<?> clazz, String name, Class<?>... types) throws Exception {
        return ProxyGenerator.createMethodProxy(clazz.getMethod(name, types));
    }

    @Test
    public void invokesInstanceAndStaticMethods() throws Exception {
        // text is "xx", so join("y", 3) gives "xxy3".
        Target target = new Target("x", 2);
        assertEquals("xxy3", proxy(Target.class, "join", String.class, Integer.class)
                .invoke(target, new Object[]{"y", 3}));
        // A null target is passed for a static method, and the long result comes back boxed as a
        // Long.
        assertEquals(Long.valueOf(13L), proxy(Target.class, "add", int.class, long.class, double.class)
                .invoke(null, new Object[]{1, 2L, 10.9}));
    }

    @Test
    public void invokesInterfaceMethodsWithAndWithoutArguments() throws Exception {
        List<String> list = Arrays.asList("a", "b");
        assertEquals("b", proxy(List.class, "get", int.class).invoke(list, new Object[]{1}));
        // The int result is boxed, so it equals the Integer 2.
        assertEquals(2, proxy(List.class, "size").invoke(list, new Object[0]));
    }

    @Test
    public void voidMethodGivesNull() throws Exception {
        Target target = new Target();
        assertNull(proxy(Target.class, "touch").invoke(target, new Object[0]));
        // Checks that the void call really ran, not just that it returned null.
        assertEquals(1, target.calls);
    }

    @Test
    public void passesSevenParameters() throws Exception {
        MethodInvoker invoker = proxy(Target.class, "seven", int.class, int.class, int.class, int.class,
                int.class, int.class, String.class);
        assertEquals("123456g", invoker.invoke(null, new Object[]{1, 2, 3, 4, 5, 6, "g"}));
    }

    @Test
    public void constructsWithAndWithoutArguments() throws Exception {
        ConstructorInvoker withArgs = ProxyGenerator.createConstructorProxy(
                Target.class.getConstructor(String.class, int.class));
        assertEquals("abab", ((Target) withArgs.newInstance(new Object[]{"ab", 2})).text);
        ConstructorInvoker noArgs = ProxyGenerator.createConstructorProxy(Target.class.getConstructor());
        assertEquals("none", ((Target) noArgs.newInstance(new Object[0])).text);
        ConstructorInvoker seven = ProxyGenerator.createConstructorProxy(Target.class.getConstructor(
                int.class, int.class, int.class, int.class, int.class, int.class, String.class));
        assertEquals("123456g", ((Target) seven.newInstance(new Object[]{1, 2, 3, 4, 5, 6, "g"})).text);
    }

    @Test
    public void keepsOverloadsApart() throws Exception {
        // Many proxies for two overloads named valueOf; each must keep calling its own overload,
        // giving "1" and "true".
        for (int i = 0; i < 300; i++) {
            assertEquals("1", proxy(String.class, "valueOf", int.class).invoke(null, new Object[]{1}));
            assertEquals("true", proxy(String.class, "valueOf", boolean.class).invoke(null, new Object[]{true}));
        }
    }

    @Test
    public void boxesWideResultsInVersion48Classes() throws Exception {
        java.lang.reflect.Field version = ProxyGenerator.class.getDeclaredField("classVersion");
        version.setAccessible(true);
        Object old = version.get(null);
        // Set through reflection because the field is private static; the finally block restores
        // it so later tests see the old value.
        version.set(null, 48);
        try {
            // Long, double and int results must all still come back boxed under that setting.
            assertEquals(Long.valueOf(13L), proxy(Target.class, "add", int.class, long.class, double.class)
                    .invoke(null, new Object[]{1, 2L, 10.9}));
            assertEquals(2.5, proxy(Math.class, "max", double.class, double.class)
                    .invoke(null, new Object[]{2.5, 1.0}));
            assertEquals(7, proxy(Math.class, "max", int.class, int.class).invoke(null, new Object[]{3, 7}));
        } finally {
            version.set(null, old);
        }
    }

    @Test
    public void wrapsWhatTheTargetThrows() throws Exception {
        try {
            // repeat rejects -1 with IllegalStateException, which must reach the caller as the
            // cause of ProxyInvocationException.
            proxy(Target.class, "repeat", String.class, int.class).invoke(null, new Object[]{"a", -1});
            fail();
        } catch (ProxyInvocationException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        try {
            // A null for the int parameter fails when unboxing, and that NullPointerException must
            // be wrapped the same way.
            ProxyGenerator.createConstructorProxy(Target.class.getConstructor(String.class, int.class))
                    .newInstance(new Object[]{"a", null});
            fail();
        } catch (ProxyInvocationException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
    }

    @Test
    public void resolvesMethodToDeclaringInterface() throws Exception {
        java.lang.reflect.Method size = ProxyGenerator.findInterfaceMethod(ArrayList.class.getMethod("size"));
        assertTrue(size.getDeclaringClass().isInterface());
        assertEquals("size", size.getName());
        MethodInvoker invoker = ProxyGenerator.createMethodProxy(ArrayList.class.getMethod("size"));
        // The invoker's member is the interface method, not ArrayList's own, yet it still calls
        // through on an ArrayList.
        assertEquals(size, invoker.getMember());
        assertEquals(1, invoker.invoke(new ArrayList<Object>(Arrays.asList("a")), new Object[0]));
    }
}
