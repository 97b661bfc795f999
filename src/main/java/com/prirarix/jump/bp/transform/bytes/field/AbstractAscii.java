/*
 * Sits between a subclass's text conversion and the byte streams: encode formats the value,
 * converts it with the element's encoding attribute, then pads or writes it; decode slices the
 * field's bytes off the input and parses them.
 */
package com.prirarix.jump.bp.transform.bytes.field;

import com.prirarix.jump.bp.transform.TransformException;
import com.prirarix.jump.bp.transform.api.Field;
import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.bytes.Sizeable;
import com.prirarix.jump.bp.transform.bytes.util.BytesInputStream;
import com.prirarix.jump.bp.transform.bytes.util.BytesOutputStream;
import com.prirarix.jump.bp.transform.bytes.util.Utils;

/**
 * 文本域：值先格式化为文本，再按属性encoding编码为字节。定长（Sizeable）时右补空格到定长，
 * 解码时读取定长个字节；否则读取剩余全部字节。
 */
public abstract class AbstractAscii extends Field {

	protected abstract String formatAscii(Object data, TransformContext context) throws TransformException;

	protected abstract Object parseAscii(String string, TransformContext context) throws TransformException;

	/** {@inheritDoc} */
	public Object encode(Object data, TransformContext context) throws TransformException {
		String encoding = getAttribute("encoding");
		byte[] bytes = Utils.encode(this, formatAscii(data, context), encoding);
		BytesOutputStream out = (BytesOutputStream) context.getOutput();
		if (this instanceof Sizeable) {
			// The pad byte comes from the same charset as the value, so padding stays in that
			// charset, as FixLoopTest checks for Cp935.
			byte space = Utils.encode(this, " ", encoding)[0];
			Utils.fill(this, out, bytes, space, ((Sizeable) this).getLength(), true);
		} else {
			out.write(bytes, 0, bytes.length);
		}
		// Returns the context's stream itself; FixLoopTest checks that it is unchanged after
		// encoding.
		return out;
	}

	/** {@inheritDoc} */
	public Object decode(Object source, TransformContext context) throws TransformException {
		BytesInputStream in = (BytesInputStream) source;
		int length = (this instanceof Sizeable) ? ((Sizeable) this).getLength() : in.available();
		// Consuming moves the input past this field, so the next field reads from where this one
		// ended.
		byte[] bytes = in.subStream(0, length, true).toByteArray();
		return parseAscii(Utils.decode(this, bytes, getAttribute("encoding")), context);
	}
}
