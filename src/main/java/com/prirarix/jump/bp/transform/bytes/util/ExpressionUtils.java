/*
 * Static helper that decides from several values whether output is needed.
 */
package com.prirarix.jump.bp.transform.bytes.util;

/**
 * ExpressionParser默认注册的表达式方法。
 */
public class ExpressionUtils {

	/**
	 * 任一值既不为null也不为""时返回true，即需要输出。
	 */
	public static Boolean outputNull(Object[] values) {
		// An empty array gives FALSE; {null, "", "x"} gives TRUE.
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && !"".equals(values[i])) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
