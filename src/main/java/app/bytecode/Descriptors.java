package app.bytecode;

import org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Internal names and descriptors of classes and members, as the class file writes them.
 */
public final class Descriptors {

    private Descriptors() {
    }

    public static String internalName(Class<?> clazz) {
        return Type.getInternalName(clazz);
    }

    public static String descriptor(Class<?> clazz) {
        return Type.getDescriptor(clazz);
    }

    public static String methodDescriptor(Method method) {
        return Type.getMethodDescriptor(method);
    }

    public static String constructorDescriptor(Constructor<?> constructor) {
        return Type.getConstructorDescriptor(constructor);
    }
}
