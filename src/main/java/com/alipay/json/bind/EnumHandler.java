package com.alipay.json.bind;

import com.alipay.json.util.TypeUtils;

import java.lang.reflect.Type;

/**
 * 枚举类型的Handler，以常量名表示
 */
public final class EnumHandler implements JsonDeserializer, JsonSerializer {

    @Override
    public final Object serialize(Object value) {
        // name() is written, not toString(), so that Enum.valueOf in deserialize can read it back.
        return ((Enum<?>) value).name();
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final Object deserialize(Object value, Type type) {
        // Values that are not strings, such as numeric ordinals, give null so the next handler is
        // tried.
        if (!(value instanceof String)) {
            return null;
        }
        // An unknown name throws IllegalArgumentException from Enum.valueOf.
        return Enum.valueOf((Class) TypeUtils.getRawClass(type), ((String) value).trim());
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        // isAssignableFrom also covers constants that have their own class body.
        return Enum.class.isAssignableFrom(clazz);
    }
}
