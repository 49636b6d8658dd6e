/*
 * Calls a method by name through reflection and returns its result, or null on any error. The
 * class-name form loads the class and passes a null instance, so it only reaches static methods.
 */
package com.dorvira.kaleido.rosen;

import android.util.Log;

import java.lang.reflect.Method;

public final class KAPI {
	private static final String TAG = "KAPI";

	public static Object executeMethod(final String className, final String methodName, final Object... parameters) {
		try {
			final Class<?> c = Class.forName(className);
			return KAPI.executeMethod(c, null, methodName, parameters);
		} catch (final Throwable e) {
			Log.d(KAPI.TAG, "there was an error invoking method " + methodName + ">" + e);
		}
		return null;
	}

	public static Object executeMethod(final Class<?> c, final Object instance, final String methodName, final Object... parameters) {
		try {
			final Method[] methods = c.getDeclaredMethods();
			// Takes the first declared method with a matching name and ignores parameter types.
			// With overloads, which one is chosen depends on the order getDeclaredMethods reports.
			for (int i = 0; i < methods.length; i++) {
				final Method method = methods[i];
				if (method.getName().equals(methodName)) {
					return method.invoke(instance, parameters);
				}
			}
		} catch (final Throwable e) {
			Log.d(KAPI.TAG, "there was an error invoking method " + methodName + ">" + e);
			return null;
		}
		Log.d(KAPI.TAG, "there was an error invoking method " + methodName + ">" + "method not found in the list");
		return null;
	}
}
