/*
 * Lets a writer build a nested part separately, learn its size, then join it to the enclosing
 * stream.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import java.io.ByteArrayOutputStream;

/**
 * 字节输出流。subStream()生成的子流在close()时把自己的字节追加到父流。
 */
public class BytesOutputStream extends ByteArrayOutputStream {

	private BytesOutputStream parent;

	/** 新的子流，close()时写入本流。 */
	public BytesOutputStream subStream() {
		BytesOutputStream child = new BytesOutputStream();
		child.parent = this;
		return child;
	}

	/** toByteArray()返回的字节数。 */
	public int length() {
		return count;
	}

	/** 子流把字节追加到父流；没有父流时什么也不做。 */
	public void close() {
		if (parent != null) {
			// Only close moves bytes up, so a part's length can be read before it joins its
			// parent.
			parent.write(buf, 0, count);
		}
	}
}
