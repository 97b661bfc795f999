/*
 * Evaluates call expressions of the form name(arg, ...) by looking up a registered static method
 * by name, turning each argument into a value and invoking the method through reflection.
 * Registration fills one static map from method name to method; it is seeded from ExpressionUtils
 * when the class loads and can be extended by class name. Arguments starting with "$" are read
 * from the message body through TypeUtils, and other arguments are converted from text to the
 * parameter type. exec passes the values as separate arguments whose count is checked, while
 * execByArray wraps them all into one Object[] argument.
 */
package com.prirarix.jump.bp.transform.bytes.util;

import com.prirarix.jump.bp.transform.api.TransformContext;
import com.prirarix.jump.bp.transform.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionParser {

	/**
	 * Pairs a method with its declaring class. invoke makes the method accessible so non-public
	 * static methods can be called, and reflection ignores the class passed as receiver for a
	 * static method.
	 */
	private static class RegisteredMethod {
		
		Class target;
		Method method;
		
		RegisteredMethod(Class target, Method method) {
			this.target = target;
			this.method = method;
		}
		
		Object invoke(Object... args) throws IllegalArgumentException, 
				IllegalAccessException, InvocationTargetException {
			method.setAccessible(true);
			return method.invoke(target, args);
			
		}
		
		public String toString() {
			return String.format("",
					target.getName(),method.getName());
		}
	}
	
	/** 注册表达式执行方法 */
	private static HashMap<String, RegisteredMethod> methodsByName = 
			new HashMap<String, RegisteredMethod>();
	
	private static final Logger log = 
			LoggerFactory.getLogger(ExpressionParser.class);
	
	/** 注册默认方法 */
	static {
		registMethods(ExpressionUtils.class);
	}
	
	/** 设置执行方法类列表，找不到的类被忽略 */
	public void setExpressionClazz(String[] clazz) {
		for (int i = 0 ; i < clazz.length ; i ++) {
			try {
				registMethods(Class.forName(clazz[i]));
			} catch (ClassNotFoundException e) {
			}
		}
	}
	
	/** 注册所有静态方法 */
	public static void registMethods(String clazz) throws ClassNotFoundException {
		registMethods(Class.forName(clazz));
	}
	
	/**
	 * Registers every static method the class declares directly, keyed by simple name only.
	 * Overloads, or same-named methods from other classes, replace the earlier entry with a logged
	 * warning, so the last one registered wins.
	 */
	public static void registMethods(Class clazz) {
		Method[] methods = clazz.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			int mod = method.getModifiers();
			if (Modifier.isStatic(mod)) {
				String methodName = method.getName();
				RegisteredMethod registered = 
					new RegisteredMethod(clazz, method);
				RegisteredMethod old = methodsByName.put(
					methodName, registered);
				if (old != null) {
					log.warn(old+""+registered
						+"");
				}
			}
		}
	}
	
	/**
	 * 
	 * 执行表达式
	 * 
	 * @throws IllegalExpressionException
	 */
	public static Object exec(String expression, Object body, TransformContext ctx)
			throws IllegalExpressionException {
		
		RegisteredMethod method = ExpressionParser.findMethod(expression);
		
		// For "fmt($amt, 2)", this finds "fmt", splits "$amt, 2" into two trimmed arguments, reads
		// field amt from the body and, for an int second parameter, converts "2" to Integer 2.
		final Object[] args = parseArgsChecked(expression, method.method,body,ctx);
		
		Object result = null;
		try {
			// Any failure of the invoked method, including an exception it throws itself, is
			// wrapped in IllegalExpressionException.
			result = method.invoke(args);
		} catch (Exception e) {
			throw new IllegalExpressionException("",e);
		}
		return result;
	}
	
	/**
	 * 执行一条表达式. 
	 * 表达式内部使用数组执行，也就是说，解析出来的参数都放在一个Object[]内。
	 * 被调用方法可以通过强转得出Object[]
	 * @throws IllegalExpressionException
	 */
	public static Object execByArray(String expression, Object body, TransformContext ctx)
	throws IllegalExpressionException {
		
		RegisteredMethod method = ExpressionParser.findMethod(expression);
		
		final Object[] args = parseArgs(expression, method.method,body,ctx);
		final Object[] newArgs = new Object[1];
		
		// The whole argument array becomes the sole argument, so the target method must take one
		// array parameter and read the values from it.
		newArgs[0] = args;
		Object result = null;
		try {
			result = method.invoke(newArgs);
		} catch (Exception e) {
			throw new IllegalExpressionException("",e);
		}
		return result;
	}
	
	
	/** 解析表达式参数，不检查参数值是否为空 */
	private static Object[] parseArgs(String expression, Method method, 
			Object body,TransformContext ctx) throws IllegalExpressionException {
		//解析出来的参数都放在一个数组内
		
		int to = expression.indexOf('(');
		int ro = expression.indexOf(')');
		// The first ')' must be the last character, so nested parentheses or text after the call
		// are rejected.
		if (to < 0 || ro < 0 || ro < to || ro != expression.length() -1 ) {
			throw new IllegalExpressionException("");
		}
		
		final String paramsString = expression.substring(to + 1, ro);
		// An empty argument list such as "f()" still yields one empty argument string.
		String[] paramStrings = paramsString.split(",");
		
		final Class<?>[] paramClz = method.getParameterTypes();
		final Object[] params = new Object[paramStrings.length];
		
		for (int i = 0 ; i < params.length ; i ++) {
			
			String paramString = paramStrings[i].trim();
			
			//判断取出来的参数是body域，还是常量
			if (paramString.startsWith("$")) {
				//body域
				params[i] = (TypeUtils.getDataDirectly(paramString.substring(1),body,ctx));
			} else {
				
				//常量放入方法唯一的数组参数内，按数组元素类型转换
				Class<?> paramClass = paramClz[0].isArray() ? paramClz[0].getComponentType() : paramClz[0];
				// No count check is made here, and constants are converted by the first
				// parameter's type, or its component type when it is an array. For an Object[]
				// parameter the component is Object, which accepts a String, so constants stay as
				// text.
				if (paramClass.isPrimitive()) {
					//基本类型
					params[i] = parsePrimitive(paramClass, paramString);
				} else if (paramClass.isAssignableFrom(String.class)) {
					//字符串
					params[i] = paramString;
				} else {
					//其它类型，需要通过反射去取命令了
					try {
						//首先寻找接收String参数的静态方法
						Method setMethod = paramClass.getDeclaredMethod(
								"valueOf" , String.class);
						setMethod.setAccessible(true);
						params[i] = setMethod.invoke(paramClass, paramString);
					} catch (NoSuchMethodException e) {
						//没有静态方法，则使用反射去生成新的对象
						try {
							params[i] = paramClass.getDeclaredConstructor(
								String.class).newInstance(paramString);
						} catch (Exception e1) {
							e1.printStackTrace();
								throw new IllegalExpressionException(""
								+ method.getName() + "");
						}
					} catch (Exception e) {
						throw new IllegalExpressionException(""
								+ method.getName() + "");
					}
				}
			}
		}
		
		return params;
	}
	
	/** 寻找表达式方法 */
	private static RegisteredMethod findMethod(String expression) 
	throws IllegalExpressionException {
		int to = expression.indexOf('(');
		// Rejects an expression with no '(' or with nothing before it, since the method name is
		// the text before the first '('.
		if (to <= 0) {
			throw new IllegalExpressionException("");
		}
		String methodName = expression.substring(0, to);
		RegisteredMethod method = methodsByName.get(methodName);
		if (method == null) {
			throw new IllegalExpressionException(""
					+ methodName + "");
		}
		return method;
	}
	
	/**
	 * 解析表达式参数，检查参数个数以及body域参数值是否为空
	 * 
	 * @throws IllegalExpressionException
	 */
	private static Object[] parseArgsChecked(String expression, Method method, 
			Object body,TransformContext ctx) throws IllegalExpressionException {
		
		int to = expression.indexOf('(');
		int ro = expression.indexOf(')');
		if (to < 0 || ro < 0 || ro < to || ro != expression.length() -1 ) {
			throw new IllegalExpressionException("");
		}
		
		final String paramsString = expression.substring(to + 1, ro);
		String[] paramStrings = paramsString.split(",");
		
		final Class<?>[] paramClz = method.getParameterTypes();
		// The number of arguments must equal the number of parameters exactly; varargs get no
		// special handling.
		if (paramStrings.length != paramClz.length) {
			throw new IllegalExpressionException(""
					+ method.getName() + "");
		}
		final Object[] params = new Object[paramStrings.length];
		
		for (int i = 0 ; i < params.length ; i ++) {
			
			String paramString = paramStrings[i].trim();
			
			//判断取出来的参数是body域，还是常量
			if (paramString.startsWith("$")) {
				//body域
				params[i] = TypeUtils.getDataDirectly(paramString.substring(1),body,ctx);
				// A body field that resolves to null is refused with an unchecked RuntimeException
				// rather than IllegalExpressionException.
				if (params[i] == null) {
					throw new RuntimeException(paramStrings[i]+"");
				}
			} else {
				
				// Unlike parseArgs, each constant is converted by its own parameter's type, and
				// only a parameter of exactly String receives the raw text.
				Class<?> paramClass = paramClz[i];
				if (paramClass.isPrimitive()) {
					//基本类型
					params[i] = parsePrimitive(paramClass, paramString);
				} else if (String.class == paramClass) {
					//字符串
					params[i] = paramString;
				} else {
					//其它类型，需要通过反射去取命令了
					try {
						//首先寻找接收String参数的静态方法
						Method setMethod = paramClass.getDeclaredMethod(
								"valueOf" , String.class);
						setMethod.setAccessible(true);
						params[i] = setMethod.invoke(paramClass, paramString);
					} catch (NoSuchMethodException e) {
						//没有静态方法，则使用反射去生成新的对象
						try {
							params[i] = paramClass.getDeclaredConstructor(
								String.class).newInstance(paramString);
						} catch (Exception e1) {
							e1.printStackTrace();
								throw new IllegalExpressionException(""
								+ method.getName() + "");
						}
					} catch (Exception e) {
						throw new IllegalExpressionException(""
								+ method.getName() + "");
					}
				}
			}
		}
		
		return params;
	}

	/** 解析基本类型 */
	private static Object parsePrimitive(Class<?> clazz, String value) 
			throws IllegalExpressionException {
		// Boxed values are returned, which reflective invocation unboxes for primitive parameters.
		// The final branch handles short, and number text that does not parse throws
		// NumberFormatException.
		if (clazz == Integer.TYPE) {
			return Integer.valueOf(value);
		} else if (clazz == Boolean.TYPE) {
			return Boolean.valueOf(value);
		} else if (clazz == Byte.TYPE) {
			return Byte.valueOf(value);
		} else if (clazz == Double.TYPE) {
			return Double.valueOf(value);
		} else if (clazz == Float.TYPE) {
			return Float.valueOf(value);
		} else if (clazz == Long.TYPE) {
			return Long.valueOf(value);
		} else if (clazz == Character.TYPE) {
			if (value.length() != 1) {
				throw new IllegalExpressionException("");
			}
			return value.charAt(0);
		} else {
			return Short.valueOf(value);
		}
	}
	
	public static void main(String[] args) throws IllegalExpressionException {
	}
}
