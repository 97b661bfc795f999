package com.prirarix.jump.bp.transform;

/**
 * A failure to encode or decode; the message names the element where it happened.
 */
public class TransformException extends Exception {

    public TransformException(String msg, String name) {
        super(msg + " [" + name + "]");
    }

    public TransformException(String msg, Throwable cause, String name) {
        super(msg + " [" + name + "]", cause);
    }

    public TransformException(Throwable cause, String name) {
        super(cause + " [" + name + "]", cause);
    }
}
