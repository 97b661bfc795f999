/*
 * Checked exception for a failed expression, carrying a message and optionally the cause.
 */
package com.prirarix.jump.bp.transform.bytes.util;

/**
 * 表达式无法解析或执行。
 */
public class IllegalExpressionException extends Exception {

	public IllegalExpressionException(String message) {
		super(message);
	}

	public IllegalExpressionException(String message, Throwable cause) {
		super(message, cause);
	}
}
