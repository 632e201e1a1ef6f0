/*
 * On serialization, simple values pass through unchanged. On deserialization, json scalars become
 * a primitive, wrapper, String, BigDecimal, BigInteger or Object target. Numbers are read from the
 * scalar's text through BigDecimal and then narrowed, and every case it cannot convert returns
 * null so binding moves on.
 */
package com.alipay.json.bind;

import com.alipay.json.util.TypeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * 简单类型（基本类型、包装类、String、BigDecimal、BigInteger）的Handler
 */
public final class SimpleTypeHandler implements JsonDeserializer, JsonSerializer {

    @Override
    public final Object serialize(Object value) {
        // Only simple values pass through as they are; a bare Object is left to ObjectHandler.
        return TypeUtils.isSimpleType(value.getClass()) ? value : null;
    }

    @Override
    public final Object deserialize(Object value, Type type) {
        // Only json scalars are converted; JSONObject, JSONArray and NULL go to the next handler.
        if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character)) {
            return null;
        }
        Class<?> clazz = TypeUtils.getRawClass(type);
        String text = value.toString();
        if (clazz == Object.class) {
            return value;
        } else if (clazz == String.class) {
            return text;
        } else if (clazz == boolean.class || clazz == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            // Only the words true and false convert, in any case, so "TRUE" gives true while "1"
            // or the number 1 gives null.
            return "true".equalsIgnoreCase(text) ? Boolean.TRUE
                    : "false".equalsIgnoreCase(text) ? Boolean.FALSE : null;
        } else if (clazz == char.class || clazz == Character.class) {
            // Only a one-character text converts, so the number 7 becomes '7' and "ab" gives null.
            return text.length() == 1 ? Character.valueOf(text.charAt(0)) : null;
        }
        BigDecimal number;
        try {
            // The trimmed text may take any BigDecimal form, so "1e3" is 1000 and " 12.7 " becomes
            // 12 for an int target.
            number = new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            // 不是数字，交给下一个Handler
            return null;
        }
        if (clazz == int.class || clazz == Integer.class) {
            return number.intValue();
        } else if (clazz == long.class || clazz == Long.class) {
            return number.longValue();
        } else if (clazz == double.class || clazz == Double.class) {
            return number.doubleValue();
        } else if (clazz == float.class || clazz == Float.class) {
            return number.floatValue();
        } else if (clazz == short.class || clazz == Short.class) {
            return number.shortValue();
        } else if (clazz == byte.class || clazz == Byte.class) {
            // Narrowing keeps only the low bits, so 300 bound to a byte gives 44.
            return number.byteValue();
        } else if (clazz == BigDecimal.class) {
            return number;
        } else if (clazz == java.math.BigInteger.class) {
            return number.toBigInteger();
        }
        return null;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        // Object is accepted too, so untyped values (raw Set or Map elements) keep their scalar.
        return TypeUtils.isSimpleType(clazz) || clazz == Object.class;
    }
}
