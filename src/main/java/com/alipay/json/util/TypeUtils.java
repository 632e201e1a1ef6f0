package com.alipay.json.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 类型工具
 */
public final class TypeUtils {

    /** 按原样输出的简单类型（基本类型另判） */
    private static final Set<Class<?>> SIMPLE_TYPES = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class,
            Long.class, Float.class, Double.class, BigDecimal.class, BigInteger.class));

    /**
     * The class behind a type: a Class is itself, a parameterized type its raw class, a generic
     * array the array class of its component; type variables and wildcards give Object.
     */
    public static Class<?> getRawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return getRawClass(((ParameterizedType) type).getRawType());
        } else if (type instanceof GenericArrayType) {
            Class<?> component = getRawClass(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array is built only to get its class. For example, List<String>[]
            // gives List[].class.
            return Array.newInstance(component, 0).getClass();
        }
        return Object.class;
    }

    /**
     * Primitives, their wrappers, String, BigDecimal and BigInteger.
     */
    public static boolean isSimpleType(Class<?> clazz) {
        // The lookup is by exact class, so a subclass of BigDecimal or BigInteger does not count.
        // void.class does count, because isPrimitive is true for it.
        return clazz.isPrimitive() || SIMPLE_TYPES.contains(clazz);
    }
}
