/*
 * Serializes a Date as its millisecond count and binds back from a json number or a string of
 * digits, so 1500L and " 1500 " both give the instant 1500 ms after the epoch; any other value
 * yields null for the next handler.
 */
package com.alipay.json.bind;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Date类型的Handler，以毫秒数表示
 */
public final class DateHandler implements JsonDeserializer, JsonSerializer {

    @Override
    public final Object serialize(Object value) {
        return ((Date) value).getTime();
    }

    @Override
    public final Object deserialize(Object value, Type type) {
        // Accepts the millisecond count as a json number or as a string of digits.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            try {
                return new Date(Long.parseLong(((String) value).trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return Date.class.isAssignableFrom(clazz);
    }
}
