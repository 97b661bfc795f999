package com.prirarix.jump.bp.transform;

import com.prirarix.jump.bp.transform.api.TransformContext;

/**
 * Turns data into the output held by the context.
 */
public interface Encoder {

    Object encode(Object data, TransformContext ctx) throws TransformException;
}
