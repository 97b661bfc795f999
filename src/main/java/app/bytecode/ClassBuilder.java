package app.bytecode;

import org.objectweb.asm.ClassWriter;

/**
 * Writes one class file; each call hands on to the ASM ClassWriter it extends. The flags are
 * ClassWriter's: 2 computes frames and stack sizes, 3 adds computing maxs.
 */
public class ClassBuilder extends ClassWriter {

    public ClassBuilder(int flags) {
        super(flags);
    }

    public void declareClass(int version, int access, String name, String signature,
                             String superName, String[] interfaces) {
        visit(version, access, name, signature, superName, interfaces);
    }

    public FieldWriter addField(int access, String name, String descriptor, String signature,
                                Object value) {
        return new FieldWriter(visitField(access, name, descriptor, signature, value));
    }

    public CodeWriter addMethod(int access, String name, String descriptor, String signature,
                                String[] exceptions) {
        return new CodeWriter(visitMethod(access, name, descriptor, signature, exceptions));
    }

    public void finish() {
        visitEnd();
    }
}
