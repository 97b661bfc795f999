package app.bytecode;

import org.objectweb.asm.FieldVisitor;

/**
 * A field that ClassBuilder.addField declared; end() closes it.
 */
public class FieldWriter {

    private final FieldVisitor visitor;

    FieldWriter(FieldVisitor visitor) {
        this.visitor = visitor;
    }

    public void end() {
        visitor.visitEnd();
    }
}
