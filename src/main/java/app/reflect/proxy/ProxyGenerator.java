/*
 * Generates small classes at runtime with ASM that call one reflected Method or Constructor
 * directly in bytecode, and returns an instance of each. createMethodProxy and
 * createConstructorProxy build a name with buildClassName and first try to load a class of that
 * name from the shared loader. If no such class is found, they emit a class implementing
 * MethodInvoker or ConstructorInvoker: emitMemberWrapper writes the member field, its constructor
 * and getMember, and the generated invoke or newInstance method unpacks an Object[] with
 * emitIndex, emitUnbox and casts, makes the call, boxes the result with emitBox, and wraps a
 * Throwable thrown on the way in ProxyInvocationException. defineProxyClass hands the bytes to
 * ClassLoader.defineClass through reflection, and instantiateWithMember builds the instance
 * through its Member constructor. The loader and the class-file version are static state set once
 * in the static initializer and shared by every generation.
 */
package app.reflect.proxy;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicLong;

/**
 * All members are static and the constructor is private, so callers reach it only through the
 * static factory and lookup methods.
 */
class ProxyGenerator {

    /**
     * Reflective handle to the protected ClassLoader.defineClass(String, byte[], int, int), made
     * accessible once; defineProxyClass also uses this object as its lock.
     */
    private static final Method defineClassMethod;

    /**
     * Chosen once when the class initializes: the context loader of the thread that triggers
     * initialization, or this class's own loader. Both the lookup of existing proxy names and the
     * definition of new ones go through it.
     */
    private static ClassLoader loader;
    /**
     * Class-file version written into every generated class; emitBox also reads it to pick between
     * wrapper constructors and valueOf factories.
     */
    private static int classVersion;
    /**
     * Shared across threads, so each call to buildClassName gets a distinct suffix even within the
     * same hundredth of a second.
     */
    private static final AtomicLong classCounter = new AtomicLong();

    static {
        // get class file version number for this jvm
        String version = System.getProperty("java.version");

        // Only the prefix of the running version string is checked, so "1.5.0" maps the same as
        // "1.5".
        if (version.startsWith("1.4")) {
            classVersion = V1_4;
        } else if (version.startsWith("1.5")) {
            classVersion = V1_5;
        } else if (version.startsWith("1.6") || version.startsWith("1.7")) {
            classVersion = V1_6;
        } else {
            // Any other version string, for example "1.8.0" or "11", lands here, and because it is
            // not V1_4 emitBox then takes its valueOf branch.
            classVersion = V1_2;
        }

        // get class defining backdoor from the classloader
        try {
            // get current thread context classloader
            loader = Thread.currentThread().getContextClassLoader();

            // fall back to own classloader
            if (loader == null) {
                // Happens when the initializing thread has no context loader set.
                loader = ProxyGenerator.class.getClassLoader();
            }

            // defineClass is protected in ClassLoader, so it has to be fetched with
            // getDeclaredMethod and opened with setAccessible before it can be invoked on an
            // arbitrary loader.
            defineClassMethod = ClassLoader.class.getDeclaredMethod("defineClass", new Class[]{String.class, byte[].class, int.class, int.class});
            defineClassMethod.setAccessible(true);
        } catch (Exception ex) {
            // A failure here fails static initialization, so the first use of the class throws
            // ExceptionInInitializerError and later uses throw NoClassDefFoundError.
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
            // Every generated class has the public (Member) constructor written by
            // emitMemberWrapper, which is what getConstructor looks up; any reflective failure,
            // including an exception from that constructor, comes back as IllegalStateException.
            return clazz.getConstructor(Member.class).newInstance(member);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> defineProxyClass(String name, ClassWriter cw, Member member) {
        Class<?> clazz = null;

        // Serializes definitions through the one shared Method object, so two threads never run
        // defineClass on the loader at the same time from here.
        synchronized (defineClassMethod) {
            try {
                // toByteArray is where ASM computes the frames and maximum sizes requested in the
                // ClassWriter flags, so those computations run inside the lock.
                byte[] bytes = cw.toByteArray();
                // The name passed must equal the one given to cw.visit, because defineClass checks
                // it against the bytes; a checked failure arrives wrapped and is rethrown as
                // IllegalStateException.
                clazz = (Class<?>) defineClassMethod.invoke(loader, name, bytes, 0, bytes.length);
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

    private static void emitMemberWrapper(ClassWriter cw, String className, Class<?> baseClass) {
        // The generated class extends Object and lists baseClass as its only interface, so
        // baseClass has to be an interface; ACC_SUPER gives invokespecial its modern lookup rules.
        cw.visit(classVersion, ACC_PUBLIC | ACC_SUPER,
                className, null, "java/lang/Object", new String[]{Type.getInternalName(baseClass)});
        // The field instructions below name their owner in internal form, with slashes in place of
        // dots.
        className = className.replace('.', '/');

        // private field holding the wrapped member
        cw.visitField(ACC_PRIVATE, "member", Type.getDescriptor(Member.class), null, null).visitEnd();

        // public constructor taking the member
        MethodVisitor w = cw.visitMethod(ACC_PUBLIC, "<init>",
                "(" + Type.getDescriptor(Member.class) + ")V", null, null);
        // Constructor body: call Object's no-arg constructor on this, then store the argument
        // (local 1) into the member field.
        w.visitCode();
        w.visitVarInsn(ALOAD, 0);
        w.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        w.visitVarInsn(ALOAD, 0);
        w.visitVarInsn(ALOAD, 1);
        w.visitFieldInsn(PUTFIELD, className, "member", Type.getDescriptor(Member.class));
        w.visitInsn(RETURN);
        // These sizes are placeholders, since the ClassWriter is created with COMPUTE_FRAMES,
        // which in ASM also recomputes the maximum stack and locals.
        w.visitMaxs(1, 1);
        w.visitEnd();

        // public accessor for the member
        w = cw.visitMethod(ACC_PUBLIC, "getMember", "()" + Type.getDescriptor(Member.class), null, null);
        // Loads this, reads the member field and returns it, so getMember hands back whatever the
        // constructor stored.
        w.visitCode();
        w.visitVarInsn(ALOAD, 0);
        w.visitFieldInsn(GETFIELD, className, "member", Type.getDescriptor(Member.class));
        w.visitInsn(ARETURN);
        w.visitMaxs(1, 1);
        w.visitEnd();
    }

    // --------------------------- WRITING HELPERS ---------------------------

    private static Class<?> emitBox(Class<?> retType, MethodVisitor w) {

        // Stays null when no branch matches, which is the case for void and for any non-wrapper
        // reference type; nothing is emitted then.
        Class<?> clazz = null;

        // class version 48: no valueOf factories, box via new + dup_x1 + swap + invokespecial
        if (classVersion == V1_4) {
            if (retType == boolean.class || retType == Boolean.class) {
                w.visitTypeInsn(NEW, "java/lang/Boolean");
                // With the primitive v on the stack and the new reference pushed, [v, ref] becomes
                // [ref, v, ref] after dup_x1 and [ref, ref, v] after swap, so invokespecial
                // consumes ref and v and leaves the initialized object.
                w.visitInsn(DUP_X1);
                w.visitInsn(SWAP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Boolean", "<init>", "(Z)V", false);
                clazz = Boolean.class;
            } else if (retType == int.class || retType == Integer.class) {
                w.visitTypeInsn(NEW, "java/lang/Integer");
                w.visitInsn(DUP_X1);
                w.visitInsn(SWAP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Integer", "<init>", "(I)V", false);
                clazz = Integer.class;
            } else if (retType == float.class || retType == Float.class) {
                w.visitTypeInsn(NEW, "java/lang/Float");
                w.visitInsn(DUP_X1);
                w.visitInsn(SWAP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Float", "<init>", "(F)V", false);
                clazz = Float.class;
            } else if (retType == double.class || retType == Double.class) {
                w.visitTypeInsn(NEW, "java/lang/Double");
                // A double or long takes two slots, which swap cannot move, so dup_x2, dup_x2 and
                // pop turn [v, ref] into [ref, ref, v] instead.
                w.visitInsn(DUP_X2);
                w.visitInsn(DUP_X2);
                w.visitInsn(POP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Double", "<init>", "(D)V", false);
                clazz = Double.class;
            } else if (retType == short.class || retType == Short.class) {
                w.visitTypeInsn(NEW, "java/lang/Short");
                w.visitInsn(DUP_X1);
                w.visitInsn(SWAP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Short", "<init>", "(S)V", false);
                clazz = Short.class;
            } else if (retType == long.class || retType == Long.class) {
                w.visitTypeInsn(NEW, "java/lang/Long");
                // Same two-slot shuffle as the Double case, because a long also occupies two stack
                // slots.
                w.visitInsn(DUP_X2);
                w.visitInsn(DUP_X2);
                w.visitInsn(POP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Long", "<init>", "(J)V", false);
                clazz = Long.class;
            } else if (retType == byte.class || retType == Byte.class) {
                w.visitTypeInsn(NEW, "java/lang/Byte");
                w.visitInsn(DUP_X1);
                w.visitInsn(SWAP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Byte", "<init>", "(B)V", false);
                clazz = Byte.class;
            } else if (retType == char.class || retType == Character.class) {
                w.visitTypeInsn(NEW, "java/lang/Character");
                w.visitInsn(DUP_X1);
                w.visitInsn(SWAP);
                w.visitMethodInsn(INVOKESPECIAL, "java/lang/Character", "<init>", "(C)V", false);
                clazz = Character.class;
            }
        } else {
            // From this class version on, one invokestatic of valueOf consumes the primitive and
            // leaves the boxed object, so no stack shuffling is needed.
            if (retType == boolean.class || retType == Boolean.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false);
                clazz = Boolean.class;
            } else if (retType == int.class || retType == Integer.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false);
                clazz = Integer.class;
            } else if (retType == float.class || retType == Float.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false);
                clazz = Float.class;
            } else if (retType == double.class || retType == Double.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false);
                clazz = Double.class;
            } else if (retType == short.class || retType == Short.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;", false);
                clazz = Short.class;
            } else if (retType == long.class || retType == Long.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
                clazz = Long.class;
            } else if (retType == byte.class || retType == Byte.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;", false);
                clazz = Byte.class;
            } else if (retType == char.class || retType == Character.class) {
                w.visitMethodInsn(INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;", false);
                clazz = Character.class;
            }
        }
        return clazz;
    }

    /**
     * Pushes the array index x. An index up to 5 is pushed as ICONST_0 + x (x = 2 emits
     * ICONST_2); a larger one is pushed with bipush.
     */
    private static void emitIndex(int x, MethodVisitor w) {
        if (x <= 5) {
            w.visitInsn(ICONST_0 + x);
        } else {
            w.visitIntInsn(BIPUSH, x);
        }
    }

    /**
     * Only primitive types emit code; for a reference type nothing is written. The cast means a
     * null element gives NullPointerException and a wrong wrapper gives ClassCastException, with
     * no widening: an Integer passed for a long parameter fails the cast. Inside the generated try
     * range either error is turned into ProxyInvocationException.
     */
    private static void emitUnbox(Class<?> retType, MethodVisitor w) {
        if (retType == boolean.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Boolean");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "booleanValue", "()Z", false);
        } else if (retType == int.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Integer");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I", false);
        } else if (retType == float.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Float");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Float", "floatValue", "()F", false);
        } else if (retType == double.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Double");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Double", "doubleValue", "()D", false);
        } else if (retType == short.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Short");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Short", "shortValue", "()S", false);
        } else if (retType == long.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Long");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Long", "longValue", "()J", false);
        } else if (retType == byte.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Byte");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Byte", "byteValue", "()B", false);
        } else if (retType == char.class) {
            w.visitTypeInsn(CHECKCAST, "java/lang/Character");
            w.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Character", "charValue", "()C", false);
        }
    }

    // ------------------------ METHOD UTILITIES --------------

    public static Method findMethod(String name, Class<?>[] args, Class<?> retType, Method[] methods) {
        // Linear scan that returns the first method with an identical name, return type and
        // parameter list, compared by class identity only, so a String parameter does not match
        // Object; null means nothing matched.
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

    public static Method findInterfaceMethod(Method m) {
        Class<?> declaringClass = m.getDeclaringClass();
        Method foundMethod = m;

        Class<?>[] parms = m.getParameterTypes();
        String name = m.getName();
        Class<?> retType = m.getReturnType();

        // When m itself belongs to an interface, getInterfaces yields its superinterfaces and
        // getSuperclass is null, so the loop body runs exactly once.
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
     * The returned invoker calls the chosen method directly; the generated invoke(Object target,
     * Object[] args) keeps target in local 1, args in local 2 and a caught throwable in local 3.
     */
    public static MethodInvoker createMethodProxy(Method method) {
        Class<?> fromClass = method.getDeclaringClass();
        Class<?> returnType = method.getReturnType();
        Class<?>[] argumentTypes = method.getParameterTypes();

        // check if signature class is really an interface
        Method interfaceMethod = findInterfaceMethod(method);
        String newClassName = buildClassName(method, MethodInvoker.class);

        try {
            // A class already visible under this name is reused; only ClassNotFoundException leads
            // into generation below.
            Class<?> clazz = loader.loadClass(newClassName);
            return (MethodInvoker) instantiateWithMember(clazz, method);
        } catch (ClassNotFoundException e) {
            // With COMPUTE_FRAMES ASM may need to load classes named in the code to merge types
            // when it computes stack map frames.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
            emitMemberWrapper(cw, newClassName, MethodInvoker.class);

            MethodVisitor w = cw.visitMethod(ACC_PUBLIC, "invoke",
                    "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", null, null);

            w.visitCode();

            // <insert mark>
            String catchClass = "java/lang/Throwable";
            String throwClass = Type.getInternalName(ProxyInvocationException.class);

            // l0 and l1 bound the guarded range and l2 marks the handler; l1 and l2 are placed at
            // the same point, so the handler follows directly after the guarded code.
            Label l0 = new Label();
            Label l1 = new Label();
            Label l2 = new Label();

            // add try catch block
            w.visitTryCatchBlock(l0, l1, l2, catchClass);
            // Everything from here to l1, including argument casts, unboxing and the target call
            // itself, is covered by the Throwable handler.
            w.visitLabel(l0);

            // <member cast and push instance>
            w.visitVarInsn(ALOAD, 1);

            // special case when base method has no parameters
            if (interfaceMethod.getParameterTypes().length != 0) {
                // ---- <process arguments> ----

                // If method is not static, check the object class cast to the class
                if ((interfaceMethod.getModifiers() & Modifier.STATIC) == 0) {
                    // Instance calls need the target cast to its declaring class first.
                    w.visitTypeInsn(CHECKCAST, Type.getInternalName(fromClass));
                }

                // process argument casting
                for (int x = 0; x < argumentTypes.length; x++) {
                    // Pushes args[x]; an args array shorter than the parameter list throws
                    // ArrayIndexOutOfBoundsException, which the handler wraps.
                    w.visitVarInsn(ALOAD, 2);
                    emitIndex(x, w);
                    w.visitInsn(AALOAD);

                    // Primitive parameters expect a matching wrapper in the array and are unboxed;
                    // reference parameters are only cast to their declared type.
                    if (argumentTypes[x].isPrimitive()) {
                        // unbox it if target method is primitive
                        emitUnbox(argumentTypes[x], w);
                    } else {
                        // otherwise just do a check cast
                        w.visitTypeInsn(CHECKCAST, Type.getInternalName(argumentTypes[x]));
                    }
                }

                // then emit call to accessor
                // if invokestatic -> static method/Interface static method call,
                if ((interfaceMethod.getModifiers() & Modifier.STATIC) != 0) {
                    // Static calls name the class or interface that declares interfaceMethod as
                    // owner, with interfaceMethod's descriptor.
                    w.visitMethodInsn(INVOKESTATIC, Type.getInternalName(interfaceMethod.getDeclaringClass()),
                            interfaceMethod.getName(), Type.getMethodDescriptor(interfaceMethod), false);
                }
                // otherwise if the method is declared in an interface -> invokeinterface
                else if (interfaceMethod.getDeclaringClass().isInterface()) {
                    // The last argument flags the owner as an interface, which invokeinterface
                    // requires.
                    w.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(interfaceMethod.getDeclaringClass()),
                            interfaceMethod.getName(), Type.getMethodDescriptor(interfaceMethod), true);
                }
                // invokevirtual otherwise -> regular virtual call
                else {
                    // The owner here is the original method's declaring class, while the
                    // descriptor comes from interfaceMethod.
                    w.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(fromClass), interfaceMethod.getName(),
                            Type.getMethodDescriptor(interfaceMethod), false);
                }

                // set real return type
                returnType = interfaceMethod.getReturnType();
            } else {
                // ---- <no arguments present, straight method call emit> ----

                // if invokestatic -> static method/Interface static method call
                if ((interfaceMethod.getModifiers() & Modifier.STATIC) != 0) {
                    w.visitMethodInsn(INVOKESTATIC, Type.getInternalName(interfaceMethod.getDeclaringClass()),
                            interfaceMethod.getName(), Type.getMethodDescriptor(interfaceMethod), false);
                }
                // invoke interface/invoke virtual -> object instance method or
                // interface method call
                else {
                    // In the no-argument case the target is cast to the type that declares
                    // interfaceMethod, the same owner the call below names.
                    w.visitTypeInsn(CHECKCAST, Type.getInternalName(interfaceMethod.getDeclaringClass()));

                    // Interface owners need invokeinterface with the interface flag set; class
                    // owners use invokevirtual.
                    if (interfaceMethod.getDeclaringClass().isInterface()) {
                        w.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(interfaceMethod.getDeclaringClass()),
                                interfaceMethod.getName(), Type.getMethodDescriptor(interfaceMethod), true);
                    } else {
                        w.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(interfaceMethod.getDeclaringClass()),
                                interfaceMethod.getName(), Type.getMethodDescriptor(interfaceMethod), false);
                    }
                }

                // set real return type
                returnType = interfaceMethod.getReturnType();
            }

            // box primitive return values
            if (returnType != null && returnType.isPrimitive()) {
                // A void return matches no branch in emitBox and emits nothing; an int result 7
                // becomes Integer.valueOf(7), or new Integer(7) when the class version is V1_4.
                emitBox(returnType, w);
            }

            // void methods return null
            if (returnType == void.class) {
                // Pushes null so invoke still returns an Object for void methods.
                w.visitInsn(ACONST_NULL);
                w.visitInsn(ARETURN);
            } else {
                w.visitInsn(ARETURN);
            }

            // ---- </insert mark> ----

            w.visitLabel(l1);
            // On entry to the handler the JVM has cleared the stack and pushed the thrown
            // Throwable.
            w.visitLabel(l2);

            // wrap any throwable into the proxy exception
            w.visitVarInsn(ASTORE, 3);
            // Builds ProxyInvocationException around the caught throwable taken from local 3 and
            // throws it, so callers see one exception type for any failure inside the call.
            w.visitTypeInsn(NEW, Type.getInternalName(ProxyInvocationException.class));
            w.visitInsn(DUP);
            w.visitVarInsn(ALOAD, 3);
            w.visitMethodInsn(INVOKESPECIAL, throwClass, "<init>", "(Ljava/lang/Throwable;)V", false);
            w.visitInsn(ATHROW);

            // As in the constructor, ASM replaces these sizes with computed values.
            w.visitMaxs(1, 1);
            w.visitEnd();

            // create class and instantiate
            cw.visitEnd();
            // Defines the class from the writer's bytes and instantiates it with interfaceMethod
            // as the stored member.
            return (MethodInvoker) instantiateWithMember(
                    defineProxyClass(newClassName, cw, interfaceMethod), interfaceMethod);
        }
    }

    /**
     * The returned invoker creates instances directly; the generated newInstance(Object[] args)
     * keeps args in local 1 and a caught throwable in local 3.
     */
    public static ConstructorInvoker createConstructorProxy(Constructor<?> ctor) {
        String newClassName = buildClassName(ctor, ConstructorInvoker.class);

        try {
            // A class already visible under this name is reused; only ClassNotFoundException leads
            // into generation below.
            Class<?> clazz = loader.loadClass(newClassName);
            return (ConstructorInvoker) instantiateWithMember(clazz, ctor);
        } catch (ClassNotFoundException e) {
            // Both flags are set, so the visitMaxs values written below are replaced by computed
            // ones.
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

            emitMemberWrapper(cw, newClassName, ConstructorInvoker.class);

            MethodVisitor w = cw.visitMethod(ACC_PUBLIC, "newInstance", "([Ljava/lang/Object;)Ljava/lang/Object;",
                    null, null);

            w.visitCode();

            // <insert mark>
            String catchClass = "java/lang/Throwable";
            String throwClass = Type.getInternalName(ProxyInvocationException.class);

            Label l0 = new Label();
            Label l1 = new Label();
            Label l2 = new Label();

            // The guarded range spans allocation, argument conversion and the constructor call, so
            // any Throwable from them is wrapped.
            w.visitTryCatchBlock(l0, l1, l2, catchClass);
            w.visitLabel(l0);

            // ---- <process arguments> ----
            Class<?>[] argumentTypes = ctor.getParameterTypes();
            Class<?> fromClass = ctor.getDeclaringClass();

            // cast arguments and call constructor if arguments exist
            if (argumentTypes.length != 0) {
                // new plus dup leaves two references to the uninitialized object; invokespecial
                // consumes one together with the arguments pushed in between, and the other is
                // what gets returned.
                w.visitTypeInsn(NEW, Type.getInternalName(fromClass));
                w.visitInsn(DUP);
                for (int x = 0; x < argumentTypes.length; x++) {
                    // Pushes args[x]; a short array fails with ArrayIndexOutOfBoundsException
                    // inside the guarded range and is wrapped.
                    w.visitVarInsn(ALOAD, 1);
                    emitIndex(x, w);
                    w.visitInsn(AALOAD);

                    // Primitive parameters are unboxed from their wrapper; any other parameter is
                    // only cast to its declared type.
                    if (argumentTypes[x].isPrimitive()) {
                        emitUnbox(argumentTypes[x], w);
                    } else {
                        w.visitTypeInsn(CHECKCAST, Type.getInternalName(argumentTypes[x]));
                    }
                }
                // The descriptor is taken from ctor, so the exact constructor overload is called.
                w.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(fromClass), "<init>",
                        Type.getConstructorDescriptor(ctor), false);
            } else {
                // No arguments to load: allocate, duplicate and run the no-argument constructor.
                w.visitTypeInsn(NEW, Type.getInternalName(fromClass));
                w.visitInsn(DUP);
                w.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(fromClass), "<init>",
                        Type.getConstructorDescriptor(ctor), false);
            }

            // -- return newInstance
            w.visitInsn(ARETURN);

            // ---- </insert mark> ----

            w.visitLabel(l1);
            // Handler start: the thrown Throwable is the only value on the stack here.
            w.visitLabel(l2);

            // wrap any throwable into the proxy exception
            w.visitVarInsn(ASTORE, 3);
            // Same wrapping as in createMethodProxy: the throwable stored in local 3 becomes the
            // cause of a new ProxyInvocationException, which is thrown.
            w.visitTypeInsn(NEW, Type.getInternalName(ProxyInvocationException.class));
            w.visitInsn(DUP);
            w.visitVarInsn(ALOAD, 3);
            w.visitMethodInsn(INVOKESPECIAL, throwClass, "<init>", "(Ljava/lang/Throwable;)V", false);
            w.visitInsn(ATHROW);

            w.visitMaxs(1, 1);
            w.visitEnd();

            // create class and instantiate
            cw.visitEnd();
            // Defines the class from the writer's bytes and instantiates it with ctor as the
            // stored member.
            return (ConstructorInvoker) instantiateWithMember(
                    defineProxyClass(newClassName, cw, ctor), ctor);
        }
    }
}
