/*
 * Lets fields read slices of one shared byte array, copying bytes only in toByteArray.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

/**
 * 字节输入流，可以截取剩余字节中的一段作为子流。
 */
public class BytesInputStream extends ByteArrayInputStream {

	public BytesInputStream(byte[] buf) {
		super(buf);
	}

	private BytesInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}

	/** 尚未读取的字节。 */
	public byte[] toByteArray() {
		return Arrays.copyOfRange(buf, pos, count);
	}

	/**
	 * 从剩余字节的start处截取length个字节作为新流。
	 * @param consume true时本流跳过这些字节。
	 */
	public BytesInputStream subStream(int start, int length, boolean consume) {
		BytesInputStream sub = new BytesInputStream(buf, pos + start, length);
		if (consume) {
			// sub.count is pos + start + length, capped at the array size, so consuming skips past
			// the slice: pos 5 and length 5 give pos 10.
			pos = sub.count;
		}
		return sub;
	}
}
