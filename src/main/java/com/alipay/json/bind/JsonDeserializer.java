package com.alipay.json.bind;

import java.lang.reflect.Type;

import org.json.alipay.JSONException;

/**
 * 反序列化Handler：把解析出的json值绑定到目标类型
 */
public interface JsonDeserializer {

    /**
     * Binds a parsed json value (scalar, JSONObject or JSONArray) to the given type; returns null
     * when this handler cannot bind the value, so JsonBinder tries the next one.
     */
    Object deserialize(Object value, Type type) throws IllegalAccessException, InstantiationException, JSONException;

    /**
     * Whether this handler is meant for the given raw class.
     */
    boolean supports(Class<?> clazz);
}
