package com.valbevan.fusionreactor.agent.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reads fields and calls methods of library objects the agent cannot compile against, whatever
 * their access, looking through the class and its super classes. A member that is missing or
 * cannot be reached gives null; nothing here throws a checked exception.
 */
public class Reflection {

    /**
     * Follows a "/"-separated path of field names, e.g. "request/headers"; null when a step is null.
     */
    public static <T> T castGetDeclaredFieldRecursiveByPath(String path, Object target) {
        Object value = target;
        for (String field : path.split("/")) {
            if (value == null) {
                return null;
            }
            // Each step searches the runtime class of the current value, not a declared type.
            value = getFieldValue(field, value);
        }
        return (T) value;
    }

    public static <T> T castGetDeclaredFieldRecursive(String field, Object target) {
        return (T) getFieldValue(field, target);
    }

    public static <T> T castGetField(String field, Object target) {
        return (T) getFieldValue(field, target);
    }

    public static Object getDeclaredFieldValue(String field, Object target) {
        return getFieldValue(field, target);
    }

    public static Object getFieldValue(String fieldName, Object target) {
        if (target == null) {
            return null;
        }
        // The nearest declaration wins, so a field redeclared in a subclass hides the superclass
        // one.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                // Module access checks can refuse this with a RuntimeException, which gives null
                // below.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (Exception | LinkageError e) {
                return null;
            }
        }
        return null;
    }

    public static <T> T castCallMethodRecursive(String method, Class<?>[] parameterTypes, Object target, Object[] args) {
        return (T) callMethod(method, parameterTypes, target, args);
    }

    public static <T> T castCallMethod(String method, Class<?>[] parameterTypes, Object target, Object[] args) {
        return (T) callMethod(method, parameterTypes, target, args);
    }

    public static Object callMethod(String methodName, Class<?>[] parameterTypes, Object target, Object[] args) {
        if (target == null) {
            return null;
        }
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                // Parameter types must match the declaration exactly; null means a method with no
                // parameters.
                Method method = type.getDeclaredMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
                method.setAccessible(true);
                // An exception thrown by the called method arrives as InvocationTargetException
                // and gives null, as a void method does.
                return method.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the super class
            } catch (Exception | LinkageError e) {
                return null;
            }
        }
        return null;
    }
}
