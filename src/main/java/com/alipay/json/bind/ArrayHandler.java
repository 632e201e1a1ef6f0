/*
 * Converts between Java arrays and JSON arrays for JsonBinder and JsonEncoder, handling each
 * element through those classes so nested values recurse.
 */
package com.alipay.json.bind;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.alipay.JSONArray;
import org.json.alipay.JSONException;

/**
 * 数组类型的Handler
 */
public final class ArrayHandler implements JsonDeserializer, JsonSerializer {

    @Override
    public final Object serialize(Object value) throws IllegalAccessException {
        // Callers reach this only after supports() saw an array class; java.lang.reflect.Array
        // reads primitive arrays such as int[] as well as object arrays.
        int length = Array.getLength(value);
        List<Object> jsonArray = new ArrayList<Object>();
        for (int i = 0; i < length; i++) {
            jsonArray.add(JsonEncoder.toJsonValue(Array.get(value, i)));
        }
        return jsonArray;

    }

    /**
     * Returns null for anything but a JSONArray so JsonBinder falls through to its next handler.
     * The target must be a plain Class; the array is created with its component class, so an int[]
     * target yields a primitive int array and a null element throws from Array.set. Each element
     * is bound recursively, so int[][] is filled row by row.
     */
    @Override
    public final Object deserialize(Object value, Type type) throws IllegalAccessException, InstantiationException, JSONException {
        if (!value.getClass().equals(JSONArray.class))
            return null;
        JSONArray jsonArray = (JSONArray) value;
        if (type instanceof GenericArrayType) {
            throw new IllegalArgumentException("Does not support generic array!");
        }
        Class<?> componentClass = ((Class<?>) type).getComponentType();
        int length = jsonArray.a.size();
        Object array = Array.newInstance(componentClass, length);
        for (int i = 0; i < length; i++) {
            Array.set(array, i, JsonBinder.bind(jsonArray.a(i), componentClass));
        }
        return array;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return clazz.isArray();
    }

}
