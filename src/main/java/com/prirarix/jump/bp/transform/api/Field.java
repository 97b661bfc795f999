package com.prirarix.jump.bp.transform.api;

import com.prirarix.jump.bp.transform.Decoder;
import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.Encoder;

/**
 * A leaf of a message layout, encoding and decoding one value.
 */
public abstract class Field extends Element implements Encoder, Decoder {
}
