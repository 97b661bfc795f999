/*
 * Passes text through unchanged, substituting a configurable default when encoding null.
 */
package com.prirarix.jump.bp.transform.string.field;

import com.prirarix.jump.bp.transform.api.TransformContext;

/**
 * A plain string field; the default stands in for null data.
 */
public class StringField extends AbstractAscii {

    private String defaultValue;

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    protected String formatAscii(Object data, TransformContext context) {
        // The default is null until setDefault is called, so until then null data encodes as null.
        return data == null ? defaultValue : data.toString();
    }

    protected Object parseAscii(String string, TransformContext context) {
        return string;
    }
}
