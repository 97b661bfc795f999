package com.prirarix.jump.bp.transform.string.field;

import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Field;
import com.prirarix.jump.bp.transform.api.TransformContext;

/**
 * A field whose encoded form is a String, as XML text or attribute values are. outputNull asks
 * that an empty value still be written.
 */
public abstract class AbstractAscii extends Field {

    private boolean outputNull;

    public boolean isOutputNull() {
        return outputNull;
    }

    public void setOutputNull(boolean outputNull) {
        this.outputNull = outputNull;
    }

    protected abstract String formatAscii(Object data, TransformContext context) throws TransformException;

    protected abstract Object parseAscii(String string, TransformContext context) throws TransformException;

    public Object encode(Object data, TransformContext context) throws TransformException {
        return formatAscii(data, context);
    }

    public Object decode(Object source, TransformContext context) throws TransformException {
        return parseAscii((String) source, context);
    }
}
