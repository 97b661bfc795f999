package com.prirarix.jump.bp.transform;

import com.prirarix.jump.bp.transform.api.TransformContext;

/**
 * Turns a source into data.
 */
public interface Decoder {

    Object decode(Object source, TransformContext ctx) throws TransformException;
}
