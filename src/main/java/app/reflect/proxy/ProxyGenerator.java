package app.reflect.proxy;

import app.bytecode.Label;
import app.bytecode.CodeWriter;
import app.bytecode.Descriptors;
import app.bytecode.ClassBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds small classes at runtime that implement MethodInvoker or ConstructorInvoker around one
 * reflective member. Each call on such a class makes a direct call, unboxes the arguments, boxes
 * the result and wraps any Throwable.
 */
class ProxyGenerator {

    private static final Method defineClassMethod;

    private static ClassLoader loader;
    private static int classVersion;
    private static final AtomicLong classCounter = new AtomicLong();

    static {
        // get class file version number for this jvm
        String version = System.getProperty("java.version");

        // The class file version follows the running JVM: 1.4 gives 48, 1.5 gives 49, and 1.6 or
        // 1.7 gives 50. Any other version string gets 46. emitBox picks its boxing style from this
        // value.
        if (version.startsWith("1.4")) {
            classVersion = 48;
        } else if (version.startsWith("1.5")) {
            classVersion = 49;
        } else if (version.startsWith("1.6") || version.startsWith("1.7")) {
            classVersion = 50;
        } else {
            classVersion = 46;
        }

        // get class defining backdoor from the classloader
        try {
            // get current thread context classloader
            loader = Thread.currentThread().getContextClassLoader();

            // fall back to own classloader
            if (loader == null) {
                // The context loader is read once, when this class is initialised, so every proxy
                // after that goes into the same loader.
                loader = ProxyGenerator.class.getClassLoader();
            }

            // defineClass on ClassLoader is protected, which is why it is looked up as a declared
            // method and then made accessible.
            defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", new Class[]{String.class, byte[].class, int.class, int.class});
            defineClassMethod.setAccessible(true);
        } catch (Exception ex) {
            // A failure here aborts class initialisation, so every later use of this class fails
            // as well.
            throw new RuntimeException(ex);
        }
    }

    /**
     * not an instance of this class.
     */
    private ProxyGenerator() {
    }

    // --------------------------- CLASS CREATORS ---------------------------

    private static Object instantiateWithMember(Class<?> clazz, Member member) {
        try {
            // The class needs a public constructor that takes exactly one Member.
            // emitMemberWrapper emits that constructor, and any reflective failure is rethrown as
            // IllegalStateException.
            return clazz.getConstructor(Member.class).newInstance(member);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> defineProxyClass(String name, ClassBuilder cw, Member member) {
        Class<?> clazz = null;

        // All definitions go through one shared reflective Method, so locking on it lets only one
        // thread define a class at a time.
        synchronized (defineClassMethod) {
            try {
                byte[] bytes = cw.toByteArray();
                // The whole byte array is passed in, starting at offset 0. The result is defined
                // in the loader that was chosen when this class was initialised.
                clazz = (Class<?>) defineClassMethod.invoke(loader, name, bytes, new Integer(0), new Integer(bytes.length));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return clazz;
    }

    private static String buildClassName(Member member, Class<?> baseClass) {
        StringBuilder className = new StringBuilder();

        // The name is the base interface name with dots turned into underscores, then "_", then
        // the member hash with '-' turned into '_', then the time in hundredths of a second, then
        // a counter, so overloads that share a hash still get classes of their own. A hash of -42
        // for MethodInvoker gives "app_reflect_proxy_MethodInvoker__42" followed by those digits.
        // Because the name has no dots, the class is placed in the default package.
        className.append(baseClass.getName().replace('.', '_'))
                .append("_")
                .append(
                        String.valueOf(member.hashCode()).replaceAll("\\-", "_")
                ).append(System.currentTimeMillis() / 10)
                .append(classCounter.incrementAndGet());

        return className.toString();
    }

    /**
     * Emits a public class that extends Object, implements baseClass, and has a private Member
     * field, a (Member) constructor that sets it, and getMember.
     */
    private static void emitMemberWrapper(ClassBuilder cw, String className, Class<?> baseClass) {
        // public | super
        cw.declareClass(classVersion, 33,
                className, null, "java/lang/Object", new String[]{Descriptors.internalName(baseClass)});
        className = className.replace('.', '/');

        // private field holding the wrapped member
        cw.addField(2, "member", Descriptors.descriptor(Member.class), null, null).end();

        // public constructor taking the member
        CodeWriter w = cw.addMethod(1, "<init>",
                "(" + Descriptors.descriptor(Member.class) + ")V", null, null);
        w.beginCode();
        w.varInsn(25, 0); // aload
        w.methodInsn(183, "java/lang/Object", "<init>", "()V"); // invokespecial
        w.varInsn(25, 0); // aload
        w.varInsn(25, 1); // aload
        w.fieldInsn(181, className, "member", Descriptors.descriptor(Member.class)); // putfield
        w.insn(177); // return
        w.maxs(1, 1);
        w.end();

        // public accessor for the member
        w = cw.addMethod(1, "getMember", "()" + Descriptors.descriptor(Member.class), null, null);
        w.beginCode();
        w.varInsn(25, 0); // aload
        w.fieldInsn(180, className, "member", Descriptors.descriptor(Member.class)); // getfield
        w.insn(176); // areturn
        w.maxs(1, 1);
        w.end();
    }

    // --------------------------- WRITING HELPERS ---------------------------

    private static Class<?> emitBox(Class<?> retType, CodeWriter w) {

        // Returns the wrapper class that was boxed to, or null when the type is neither a
        // primitive nor a wrapper, void included, in which case nothing is emitted.
        Class<?> clazz = null;

        // class version 48: no valueOf factories, box via new + dup_x1 + swap + invokespecial
        if (classVersion == 48) {
            if (retType == boolean.class || retType == Boolean.class) {
                w.typeInsn(187, "java/lang/Boolean"); // new
                w.insn(90); // dup_x1
                // With the primitive v already on the stack, new gives [v, ref], dup_x1 gives
                // [ref, v, ref] and swap gives [ref, ref, v]; the constructor call consumes the
                // top ref and v, leaving one initialised wrapper for the caller.
                w.insn(95); // swap
                w.methodInsn(183, "java/lang/Boolean", "<init>", "(Z)V"); // invokespecial
                clazz = Boolean.class;
            } else if (retType == int.class || retType == Integer.class) {
                w.typeInsn(187, "java/lang/Integer"); // new
                w.insn(90); // dup_x1
                w.insn(95); // swap
                w.methodInsn(183, "java/lang/Integer", "<init>", "(I)V"); // invokespecial
                clazz = Integer.class;
            } else if (retType == float.class || retType == Float.class) {
                w.typeInsn(187, "java/lang/Float"); // new
                w.insn(90); // dup_x1
                w.insn(95); // swap
                w.methodInsn(183, "java/lang/Float", "<init>", "(F)V"); // invokespecial
                clazz = Float.class;
            } else if (retType == double.class || retType == Double.class) {
                w.typeInsn(187, "java/lang/Double"); // new
                // A double or long takes two slots, which swap cannot move, so dup_x2, dup_x2 and
                // pop turn [v, ref] into [ref, ref, v] instead.
                w.insn(91); // dup_x2
                w.insn(91); // dup_x2
                w.insn(87); // pop
                w.methodInsn(183, "java/lang/Double", "<init>", "(D)V"); // invokespecial
                clazz = Double.class;
            } else if (retType == short.class || retType == Short.class) {
                w.typeInsn(187, "java/lang/Short"); // new
                w.insn(90); // dup_x1
                w.insn(95); // swap
                w.methodInsn(183, "java/lang/Short", "<init>", "(S)V"); // invokespecial
                clazz = Short.class;
            } else if (retType == long.class || retType == Long.class) {
                w.typeInsn(187, "java/lang/Long"); // new
                w.insn(91); // dup_x2
                w.insn(91); // dup_x2
                w.insn(87); // pop
                w.methodInsn(183, "java/lang/Long", "<init>", "(J)V"); // invokespecial
                clazz = Long.class;
            } else if (retType == byte.class || retType == Byte.class) {
                w.typeInsn(187, "java/lang/Byte"); // new
                w.insn(90); // dup_x1
                w.insn(95); // swap
                w.methodInsn(183, "java/lang/Byte", "<init>", "(B)V"); // invokespecial
                clazz = Byte.class;
            } else if (retType == char.class || retType == Character.class) {
                w.typeInsn(187, "java/lang/Character"); // new
                w.insn(90); // dup_x1
                w.insn(95); // swap
                w.methodInsn(183, "java/lang/Character", "<init>", "(C)V"); // invokespecial
                clazz = Character.class;
            }
        } else {
            if (retType == boolean.class || retType == Boolean.class) {
                w.methodInsn(184, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;"); // invokestatic
                clazz = Boolean.class;
            } else if (retType == int.class || retType == Integer.class) {
                w.methodInsn(184, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;"); // invokestatic
                clazz = Integer.class;
            } else if (retType == float.class || retType == Float.class) {
                w.methodInsn(184, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;"); // invokestatic
                clazz = Float.class;
            } else if (retType == double.class || retType == Double.class) {
                w.methodInsn(184, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;"); // invokestatic
                clazz = Double.class;
            } else if (retType == short.class || retType == Short.class) {
                w.methodInsn(184, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;"); // invokestatic
                clazz = Short.class;
            } else if (retType == long.class || retType == Long.class) {
                w.methodInsn(184, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;"); // invokestatic
                clazz = Long.class;
            } else if (retType == byte.class || retType == Byte.class) {
                w.methodInsn(184, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;"); // invokestatic
                clazz = Byte.class;
            } else if (retType == char.class || retType == Character.class) {
                w.methodInsn(184, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;"); // invokestatic
                clazz = Character.class;
            }
        }
        return clazz;
    }

    /**
     * Pushes the array index x. The opcode for iconst_0 is 3, so an index up to 5 is pushed as
     * opcode 3 + x (x = 2 emits 5, which is iconst_2); a larger one is pushed with bipush.
     */
    private static void emitIndex(int x, CodeWriter w) {
        if (x <= 5) {
            w.insn(3 + x); // iconst_<x>
        } else {
            w.intInsn(16, x); // bipush
        }
    }

    /**
     * This handles primitive targets only. A null array element makes the value call throw
     * NullPointerException, and a wrong type fails the checkcast; inside the generated try range
     * both end up wrapped in ProxyInvocationException.
     */
    private static void emitUnbox(Class<?> retType, CodeWriter w) {
        if (retType == boolean.class) {
            w.typeInsn(192, "java/lang/Boolean"); // checkcast
            w.methodInsn(182, "java/lang/Boolean", "booleanValue", "()Z"); // invokevirtual
        } else if (retType == int.class) {
            w.typeInsn(192, "java/lang/Integer"); // checkcast
            w.methodInsn(182, "java/lang/Integer", "intValue", "()I"); // invokevirtual
        } else if (retType == float.class) {
            w.typeInsn(192, "java/lang/Float"); // checkcast
            w.methodInsn(182, "java/lang/Float", "floatValue", "()F"); // invokevirtual
        } else if (retType == double.class) {
            w.typeInsn(192, "java/lang/Double"); // checkcast
            w.methodInsn(182, "java/lang/Double", "doubleValue", "()D"); // invokevirtual
        } else if (retType == short.class) {
            w.typeInsn(192, "java/lang/Short"); // checkcast
            w.methodInsn(182, "java/lang/Short", "shortValue", "()S"); // invokevirtual
        } else if (retType == long.class) {
            w.typeInsn(192, "java/lang/Long"); // checkcast
            w.methodInsn(182, "java/lang/Long", "longValue", "()J"); // invokevirtual
        } else if (retType == byte.class) {
            w.typeInsn(192, "java/lang/Byte"); // checkcast
            w.methodInsn(182, "java/lang/Byte", "byteValue", "()B"); // invokevirtual
        } else if (retType == char.class) {
            w.typeInsn(192, "java/lang/Character"); // checkcast
            w.methodInsn(182, "java/lang/Character", "charValue", "()C"); // invokevirtual
        }
    }

    // ------------------------ METHOD UTILITIES --------------

    public static Method findMethod(String name, Class<?>[] args, Class<?> retType, Method[] methods) {
        // Names must be equal and all types must be the identical Class objects, so a covariant
        // return or a subtype parameter does not match. The first match in array order is
        // returned, or null if there is none.
        for (int x = 0; x < methods.length; x++) {
            Method m = methods[x];

            // match name and result type first
            if (!(name.equals(m.getName()))) {
                continue;
            }

            if (retType != m.getReturnType()) {
                continue;
            }

            // then match arg types
            Class<?>[] methodArgs = m.getParameterTypes();

            if (methodArgs.length != args.length) {
                continue;
            }

            // compare each parameter type
            boolean match = true;
            for (int y = 0; y < methodArgs.length; y++)
                if (methodArgs[y] != args[y]) {
                    match = false;
                    break;
                }

            if (!match) {
                continue;
            }

            return m;
        }
        return null;
    }

    /**
     * Starting at the declaring class, this checks each class's direct interfaces and then moves
     * up the superclass chain. A later match overwrites an earlier one, so a match higher in the
     * hierarchy wins. If no interface declares the method, the argument is returned unchanged.
     */
    public static Method findInterfaceMethod(Method m) {
        Class<?> declaringClass = m.getDeclaringClass();
        Method foundMethod = m;
        Method start = m;

        Class<?>[] parms = m.getParameterTypes();
        String name = m.getName();
        Class<?> retType = start.getReturnType();

        do {
            Class<?>[] ifaces = declaringClass.getInterfaces();

            // find the interface first that provides this method from our
            // gathered interfaces
            for (int i = 0; i < ifaces.length; i++) {
                // looks good, lets switch our search and declaringClass to that
                // interface
                if ((foundMethod = findMethod(name, parms, retType, ifaces[i].getMethods())) != null) {
                    m = foundMethod;

                    // only switch declaringClass when the found method is
                    // declared in a class rather than an interface
                    if (foundMethod.getDeclaringClass().getSuperclass() != null) {
                        declaringClass = foundMethod.getDeclaringClass();
                    }

                    break;
                }
            }
        } while ((declaringClass = declaringClass.getSuperclass()) != null);

        // the last match found while walking up the hierarchy wins
        return m;
    }

    /**
     * In the generated invoke, local 1 is the target object, local 2 is the argument array and
     * local 3 holds a caught Throwable.
     */
    public static MethodInvoker createMethodProxy(Method method) {
        Class<?> fromClass = method.getDeclaringClass();
        Class<?> returnType = method.getReturnType();
        Class<?>[] argumentTypes = method.getParameterTypes();

        // check if signature class is really an interface
        Method interfaceMethod = findInterfaceMethod(method);
        String newClassName = buildClassName(method, MethodInvoker.class);

        try {
            // If a class with this name is already visible to the loader, it is reused with the
            // given member and nothing is generated.
            Class<?> clazz = loader.loadClass(newClassName);
            return (MethodInvoker) instantiateWithMember(clazz, method);
        } catch (ClassNotFoundException e) {
            ClassBuilder cw = new ClassBuilder(2);
            emitMemberWrapper(cw, newClassName, MethodInvoker.class);

            CodeWriter w = cw.addMethod(1, "invoke",
                    "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", null, null);

            w.beginCode();

            // <insert mark>
            String catchClass = "java/lang/Throwable";
            String throwClass = Descriptors.internalName(ProxyInvocationException.class);

            Label l0 = new Label();
            Label l1 = new Label();
            Label l2 = new Label();

            // add try catch block
            w.tryCatchBlock(l0, l1, l2, catchClass);
            w.label(l0);

            // <member cast and push instance>
            w.varInsn(25, 1); // aload

            // special case when base method has no parameters
            if (interfaceMethod.getParameterTypes().length != 0) {
                // ---- <process arguments> ----

                // If method is not static, check the object class cast to the class
                if ((interfaceMethod.getModifiers() & 8) == 0) {
                    // Modifier bit 8 is Modifier.STATIC, and instance calls need the target cast
                    // to its declaring class first.
                    w.typeInsn(192, Descriptors.internalName(fromClass)); // checkcast
                }

                // process argument casting
                for (int x = 0; x < argumentTypes.length; x++) {
                    w.varInsn(25, 2); // aload
                    emitIndex(x, w);
                    w.insn(50); // aaload

                    if (argumentTypes[x].isPrimitive()) {
                        // unbox it if target method is primitive
                        emitUnbox(argumentTypes[x], w);
                    } else {
                        // otherwise just do a check cast
                        w.typeInsn(192, Descriptors.internalName(argumentTypes[x])); // checkcast
                    }
                }

                // then emit call to accessor
                // if invokestatic -> static method/Interface static method call,
                if ((interfaceMethod.getModifiers() & 8) != 0) {
                    w.methodInsn(184, Descriptors.internalName(interfaceMethod.getDeclaringClass()),
                            interfaceMethod.getName(), Descriptors.methodDescriptor(interfaceMethod));
                }
                // otherwise if the method is declared in an interface -> invokeinterface
                else if (interfaceMethod.getDeclaringClass().isInterface()) {
                    w.methodInsn(185, Descriptors.internalName(interfaceMethod.getDeclaringClass()),
                            interfaceMethod.getName(), Descriptors.methodDescriptor(interfaceMethod));
                }
                // invokevirtual otherwise -> regular virtual call
                else {
                    w.methodInsn(182, Descriptors.internalName(fromClass), interfaceMethod.getName(),
                            Descriptors.methodDescriptor(interfaceMethod));
                }

                // set real return type
                returnType = interfaceMethod.getReturnType();
            } else {
                // ---- <no arguments present, straight method call emit> ----

                // if invokestatic -> static method/Interface static method call
                if ((interfaceMethod.getModifiers() & 8) != 0) {
                    w.methodInsn(184, Descriptors.internalName(interfaceMethod.getDeclaringClass()),
                            interfaceMethod.getName(), Descriptors.methodDescriptor(interfaceMethod));
                }
                // invoke interface/invoke virtual -> object instance method or
                // interface method call
                else {
                    // In this path the target is cast to the resolved method's declaring class,
                    // which may be an interface.
                    w.typeInsn(192, Descriptors.internalName(interfaceMethod.getDeclaringClass())); // checkcast

                    if (interfaceMethod.getDeclaringClass().isInterface()) {
                        w.methodInsn(185, Descriptors.internalName(interfaceMethod.getDeclaringClass()),
                                interfaceMethod.getName(), Descriptors.methodDescriptor(interfaceMethod));
                    } else {
                        w.methodInsn(182, Descriptors.internalName(interfaceMethod.getDeclaringClass()),
                                interfaceMethod.getName(), Descriptors.methodDescriptor(interfaceMethod));
                    }
                }

                // set real return type
                returnType = interfaceMethod.getReturnType();
            }

            // box primitive return values
            if (returnType != null && returnType.isPrimitive()) {
                // void.class also counts as primitive, so void calls reach emitBox too; no branch
                // matches, so nothing is emitted.
                emitBox(returnType, w);
            }

            // void methods return null
            if (returnType == void.class) {
                // Void calls leave nothing on the stack, so null is pushed to keep invoke always
                // returning an Object.
                w.insn(1); // aconst_null
                w.insn(176); // areturn
            } else {
                w.insn(176); // areturn
            }

            // ---- </insert mark> ----

            w.label(l1);
            // The handler starts right where the protected range ends. The JVM enters it with the
            // caught Throwable on the stack, which is stored in local 3 and then wrapped.
            w.label(l2);

            // wrap any throwable into the proxy exception
            w.varInsn(58, 3); // astore
            w.typeInsn(187, Descriptors.internalName(ProxyInvocationException.class)); // new
            w.insn(89); // dup
            w.varInsn(25, 3); // aload
            w.methodInsn(183, throwClass, "<init>", "(Ljava/lang/Throwable;)V"); // invokespecial
            w.insn(191); // athrow

            w.maxs(1, 1);
            w.end();

            // create class and instantiate
            cw.finish();
            // The new wrapper stores the resolved interface method, so getMember on it returns
            // that method rather than the one passed in whenever the two differ.
            return (MethodInvoker) instantiateWithMember(
                    defineProxyClass(newClassName, cw, interfaceMethod), interfaceMethod);
        }
    }

    /**
     * In the generated newInstance, local 1 is the argument array and local 3 holds a caught
     * Throwable. Any failure, including one in the constructor itself, is rethrown as
     * ProxyInvocationException.
     */
    public static ConstructorInvoker createConstructorProxy(Constructor<?> ctor) {
        String newClassName = buildClassName(ctor, ConstructorInvoker.class);

        try {
            Class<?> clazz = loader.loadClass(newClassName);
            return (ConstructorInvoker) instantiateWithMember(clazz, ctor);
        } catch (ClassNotFoundException e) {
            ClassBuilder cw = new ClassBuilder(3);

            emitMemberWrapper(cw, newClassName, ConstructorInvoker.class);

            CodeWriter w = cw.addMethod(1, "newInstance", "([Ljava/lang/Object;)Ljava/lang/Object;",
                    null, null);

            w.beginCode();

            // <insert mark>
            String catchClass = "java/lang/Throwable";
            String throwClass = Descriptors.internalName(ProxyInvocationException.class);

            Label l0 = new Label();
            Label l1 = new Label();
            Label l2 = new Label();

            w.tryCatchBlock(l0, l1, l2, catchClass);
            w.label(l0);

            // ---- <process arguments> ----
            Class<?>[] argumentTypes = ctor.getParameterTypes();
            Class<?> fromClass = ctor.getDeclaringClass();

            // cast arguments and call constructor if arguments exist
            if (argumentTypes.length != 0) {
                w.typeInsn(187, Descriptors.internalName(fromClass)); // new
                // The dup keeps a second reference to the new object, because invokespecial
                // consumes one and areturn needs the other.
                w.insn(89); // dup
                for (int x = 0; x < argumentTypes.length; x++) {
                    w.varInsn(25, 1); // aload
                    emitIndex(x, w);
                    w.insn(50); // aaload

                    if (argumentTypes[x].isPrimitive()) {
                        emitUnbox(argumentTypes[x], w);
                    } else {
                        w.typeInsn(192, Descriptors.internalName(argumentTypes[x])); // checkcast
                    }
                }
                w.methodInsn(183, Descriptors.internalName(fromClass), "<init>",
                        Descriptors.constructorDescriptor(ctor));
            } else {
                w.typeInsn(187, Descriptors.internalName(fromClass)); // new
                w.insn(89); // dup
                w.methodInsn(183, Descriptors.internalName(fromClass), "<init>",
                        Descriptors.constructorDescriptor(ctor));
            }

            // -- return newInstance
            w.insn(176); // areturn

            // ---- </insert mark> ----

            w.label(l1);
            w.label(l2);

            // wrap any throwable into the proxy exception
            w.varInsn(58, 3); // astore
            w.typeInsn(187, Descriptors.internalName(ProxyInvocationException.class)); // new
            w.insn(89); // dup
            w.varInsn(25, 3); // aload
            w.methodInsn(183, throwClass, "<init>", "(Ljava/lang/Throwable;)V"); // invokespecial
            w.insn(191); // athrow

            w.maxs(1, 1);
            w.end();

            // create class and instantiate
            cw.finish();
            return (ConstructorInvoker) instantiateWithMember(
                    defineProxyClass(newClassName, cw, ctor), ctor);
        }
    }
}
