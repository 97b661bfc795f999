/*
 * Marks an element that is read and written as a fixed number of bytes.
 */
package com.prirarix.jump.bp.transform.bytes;

/**
 * 定长元素：编解码时按固定长度读写。
 */
public interface Sizeable {

	int getLength();

	void setLength(int length);
}
