/*
 * Serializes any Map to a LinkedHashMap in the source map's iteration order, with String.valueOf
 * keys and each value encoded by JsonEncoder.toJsonValue. Deserialization binds a JSONObject into
 * the target Map type, passing every key and value through JsonBinder with the declared type
 * arguments.
 */
package com.alipay.json.bind;

import com.alipay.json.util.TypeUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.alipay.JSONException;
import org.json.alipay.JSONObject;

/**
 * Map类型的Handler，key以字符串表示
 */
public final class MapHandler implements JsonDeserializer, JsonSerializer {

    @Override
    public final Object serialize(Object value) throws IllegalAccessException {
        Map<String, Object> jsonObject = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            jsonObject.put(String.valueOf(entry.getKey()), JsonEncoder.toJsonValue(entry.getValue()));
        }
        return jsonObject;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final Object deserialize(Object value, Type type) throws IllegalAccessException, InstantiationException,
            JSONException {
        // The class must match exactly, so a JSONObject subclass, a JSONArray or a scalar returns
        // null and another handler can try.
        if (!value.getClass().equals(JSONObject.class))
            return null;
        JSONObject jsonObject = (JSONObject) value;
        Class<?> clazz = TypeUtils.getRawClass(type);
        Map map;
        // Map, AbstractMap, HashMap and LinkedHashMap targets all get a LinkedHashMap, and
        // SortedMap and NavigableMap targets get a TreeMap; any other class needs an accessible
        // no-arg constructor for newInstance.
        if (clazz.isAssignableFrom(LinkedHashMap.class)) {
            map = new LinkedHashMap();
        } else if (clazz.isAssignableFrom(TreeMap.class)) {
            map = new TreeMap();
        } else {
            map = (Map) clazz.newInstance();
        }
        // With a raw Map, keys stay strings and values are bound as Object.
        Type keyType = Object.class;
        Type valueType = Object.class;
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            // For Map<Integer, String>, the key "7" goes to JsonBinder.bind with Integer as its
            // type.
            keyType = types[0];
            valueType = types[1];
        }
        for (String key : jsonObject.a.keySet()) {
            map.put(JsonBinder.bind(key, keyType), JsonBinder.bind(jsonObject.a(key), valueType));
        }
        return map;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return Map.class.isAssignableFrom(clazz);
    }
}
