package com.prirarix.jump.bp.transform.api;

import com.prirarix.jump.bp.transform.Decoder;
import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.Elements;
import com.prirarix.jump.bp.transform.Encoder;
import com.prirarix.jump.bp.transform.TransformException;

/**
 * A group of a message layout. Encoding hands the result of encodeFields on to the decorator
 * where a valid one is set; decoding gives the result of decodeFields.
 */
public abstract class Fields extends Elements implements Encoder, Decoder {

    private Class<?> targetClass;
    private Element decorator;

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public void setTargetClass(Class<?> targetClass) {
        this.targetClass = targetClass;
    }

    public Element getDecorator() {
        return decorator;
    }

    public void setDecorator(Element decorator) {
        this.decorator = decorator;
    }

    /** A decorator must be able to encode. */
    public boolean isValidDecorator(Element decorator) {
        return decorator instanceof Encoder;
    }

    public Object encode(Object data, TransformContext context) throws TransformException {
        Object result = encodeFields(data, context);
        if (decorator != null && isValidDecorator(decorator)) {
            result = ((Encoder) decorator).encode(result, context);
        }
        return result;
    }

    public Object decode(Object source, TransformContext context) throws TransformException {
        return decodeFields(source, context);
    }

    protected abstract Object encodeFields(Object data, TransformContext context) throws TransformException;

    protected abstract Object decodeFields(Object source, TransformContext context) throws TransformException;
}
