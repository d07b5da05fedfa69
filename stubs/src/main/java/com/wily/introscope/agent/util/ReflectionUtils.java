// Stand-in of the monitoring agent (not the real one): reflection that also reaches non-public
// classes and private fields.
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
	public static Object invokeMethodOnObject(Object target, String name, Class[] types, Object[] arguments)
			throws Exception {
		Method method = target.getClass().getMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, arguments);
	}

	/** Reads the field from type or the nearest superclass that declares it. */
	public static Object getFieldValueOfObject(Class type, Object target, String name) throws Exception {
		for (Class declaring = type; declaring != null; declaring = declaring.getSuperclass()) {
			try {
				Field field = declaring.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			} catch (NoSuchFieldException notHere) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
