package app.bytecode;

/**
 * A position in a method's code, as CodeWriter takes it.
 */
public class Label extends org.objectweb.asm.Label {
}
