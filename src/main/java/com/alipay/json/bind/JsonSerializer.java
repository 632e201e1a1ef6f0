package com.alipay.json.bind;

/**
 * 序列化Handler：把对象转成json值
 */
public interface JsonSerializer {

    /**
     * Turns the object into a json-ready value (scalar, List or Map); returns null to leave it to
     * the next handler.
     */
    Object serialize(Object value) throws IllegalAccessException;

    /**
     * Whether this handler is meant for the given class.
     */
    boolean supports(Class<?> clazz);
}
