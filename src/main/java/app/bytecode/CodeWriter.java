package app.bytecode;

import org.objectweb.asm.MethodVisitor;

/**
 * Writes the code of one method; each call hands on to the ASM MethodVisitor call of the same
 * meaning. Opcodes are the JVM's numbers.
 */
public class CodeWriter {

    private static final int INVOKEINTERFACE = 185;

    private final MethodVisitor visitor;

    CodeWriter(MethodVisitor visitor) {
        this.visitor = visitor;
    }

    public void beginCode() {
        visitor.visitCode();
    }

    public void insn(int opcode) {
        visitor.visitInsn(opcode);
    }

    public void intInsn(int opcode, int operand) {
        visitor.visitIntInsn(opcode, operand);
    }

    public void varInsn(int opcode, int var) {
        visitor.visitVarInsn(opcode, var);
    }

    public void typeInsn(int opcode, String type) {
        visitor.visitTypeInsn(opcode, type);
    }

    public void fieldInsn(int opcode, String owner, String name, String descriptor) {
        visitor.visitFieldInsn(opcode, owner, name, descriptor);
    }

    public void methodInsn(int opcode, String owner, String name, String descriptor) {
        visitor.visitMethodInsn(opcode, owner, name, descriptor, opcode == INVOKEINTERFACE);
    }

    public void tryCatchBlock(Label start, Label end, Label handler, String type) {
        visitor.visitTryCatchBlock(start, end, handler, type);
    }

    public void label(Label label) {
        visitor.visitLabel(label);
    }

    public void maxs(int maxStack, int maxLocals) {
        visitor.visitMaxs(maxStack, maxLocals);
    }

    public void end() {
        visitor.visitEnd();
    }
}
