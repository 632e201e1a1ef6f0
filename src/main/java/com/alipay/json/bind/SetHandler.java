/*
 * Binds a JSON array into a HashSet, whatever Set type is declared, passing each element through
 * JsonBinder.
 */
package com.alipay.json.bind;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.alipay.JSONArray;
import org.json.alipay.JSONException;

/**
 * Set类型的Handler
 */
public final class SetHandler implements JsonDeserializer {

    @Override
    @SuppressWarnings("unchecked")
	public final Object deserialize(Object value, Type type) throws IllegalAccessException, InstantiationException,
            JSONException {
        if (!value.getClass().equals(JSONArray.class))
            return null;

        JSONArray arr = (JSONArray) value;

        Collection collection = new HashSet();
        Type depend =null;

        // The first type argument gives the element type, and a raw Set binds elements as Object.
        // Equal elements collapse into one entry, and non-JSONArray input returns null so
        // JsonBinder tries its next handler.
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            depend = types[0];
        } else {
            depend = Object.class;
        }

        int size = arr.a.size();
        for (int i = 0; i < size; i++) {
            collection.add(JsonBinder.bind(arr.a(i), depend));
        }

        return collection;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return Set.class.isAssignableFrom(clazz);
    }
}
