package com.sellerex.titan;

import android.util.Log;

/**
 * Reaches optional classes by name, so that a build without them still runs: a missing class,
 * method or field is logged and gives null.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static Object callStaticMethod(String className, String methodName, Class<?> parameterType, Object argument) {
        try {
            return Class.forName(className).getMethod(methodName, parameterType).invoke(null, argument);
        } catch (ReflectiveOperationException e) {
            Log.w("ReflectionUtils", "Cannot call " + className + "." + methodName + ": " + e);
            return null;
        }
    }

    public static Object getStaticFieldValue(String className, String fieldName) {
        try {
            return Class.forName(className).getField(fieldName).get(null);
        } catch (ReflectiveOperationException e) {
            Log.w("ReflectionUtils", "Cannot read " + className + "." + fieldName + ": " + e);
            return null;
        }
    }
}
