// Stand-in for Mob's ReflectHelper: classes imported under short names, reflective construction and field reads.
package com.mob.tools.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ReflectHelper {

	public interface ReflectRunnable<A, R> {
		R run(A arg);
	}

	private static final HashMap<String, Class<?>> CLASSES = new HashMap<String, Class<?>>();

	/** Loads the class and registers it under its simple name, which it returns. */
	public static String importClass(String fullName) throws Throwable {
		return register(Class.forName(fullName));
	}

	/** Registers cls and returns the name newInstance takes for it. */
	public static String getName(Class<?> cls) {
		return register(cls);
	}

	private static String register(Class<?> cls) {
		synchronized (CLASSES) {
			CLASSES.put(cls.getSimpleName(), cls);
		}
		return cls.getSimpleName();
	}

	/**
	 * "[" + name builds an array of that class, args[0] giving its length; otherwise the first
	 * constructor whose parameters accept args is called.
	 */
	public static Object newInstance(String name, Object... args) throws Throwable {
		if (name.startsWith("[")) {
			return Array.newInstance(lookup(name.substring(1)), ((Number) args[0]).intValue());
		}
		Class<?> cls = lookup(name);
		for (Constructor<?> c : cls.getDeclaredConstructors()) {
			if (accepts(c.getParameterTypes(), args)) {
				c.setAccessible(true);
				try {
					return c.newInstance(args);
				} catch (InvocationTargetException e) {
					throw e.getTargetException();
				}
			}
		}
		throw new NoSuchMethodException("no constructor of " + cls.getName() + " takes these arguments");
	}

	/** The value of the named field of obj, declared in its class or a superclass. */
	public static Object getInstanceField(Object obj, String fieldName) throws Throwable {
		for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				return f.get(obj);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(obj.getClass().getName() + "." + fieldName);
	}

	private static Class<?> lookup(String name) throws ClassNotFoundException {
		synchronized (CLASSES) {
			Class<?> cls = CLASSES.get(name);
			if (cls == null) {
				throw new ClassNotFoundException(name + " was not imported");
			}
			return cls;
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> t = types[i];
			if (args[i] == null) {
				if (t.isPrimitive()) {
					return false;
				}
			} else if (!box(t).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> box(Class<?> t) {
		if (!t.isPrimitive()) {
			return t;
		}
		if (t == int.class) return Integer.class;
		if (t == long.class) return Long.class;
		if (t == boolean.class) return Boolean.class;
		if (t == float.class) return Float.class;
		if (t == double.class) return Double.class;
		if (t == byte.class) return Byte.class;
		if (t == short.class) return Short.class;
		return Character.class;
	}
}
