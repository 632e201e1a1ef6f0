/*
 * Converts Java objects into JSON text. toJsonValue offers an object to the registered serializers
 * in order and returns the first non-null result; toJson then wraps that result as quoted text, a
 * JSONArray or a JSONObject and renders it. Handlers call toJsonValue for nested values, so
 * conversion recurses through the object graph.
 */
package com.alipay.json.bind;

import com.alipay.json.util.TypeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.alipay.JSONArray;
import org.json.alipay.JSONObject;

/**
 * json encoder
 */
public final class JsonEncoder {

    /**
     * No SetHandler is registered because it only deserializes; sets reach CollectionHandler
     * instead. ObjectHandler supports every class and must stay last.
     */
    private static List<JsonSerializer> serializers = new ArrayList<JsonSerializer>();
    static {
        serializers.add(new SimpleTypeHandler());
        serializers.add(new DateHandler());
        serializers.add(new EnumHandler());
        serializers.add(new MapHandler());

        serializers.add(new CollectionHandler());
        serializers.add(new ArrayHandler());

        serializers.add(new ObjectHandler());
    }


    public static String toJson(Object object) throws IllegalAccessException  {
        String result = null;
        if (object == null) {
            return null;
        }
        Object jsonValue = toJsonValue(object);
        // Simple results are quoted as JSON strings; a List from CollectionHandler or ArrayHandler
        // becomes a JSONArray, and a TreeMap from ObjectHandler becomes a JSONObject.
        if (TypeUtils.isSimpleType(jsonValue.getClass())) {
            return JSONObject.quote(jsonValue.toString());
        } else if (Collection.class.isAssignableFrom(jsonValue.getClass())) {
            JSONArray array = new JSONArray((List<Object>) jsonValue);
            result = array.toString();
        } else if (Map.class.isAssignableFrom(jsonValue.getClass())) {
            JSONObject object1 = new JSONObject((Map<String, Object>) jsonValue);
            result = object1.toString();
        } else {
            throw new IllegalArgumentException("Unsupported Class : " + jsonValue.getClass());
        }
        return result;
    }



    public static Object toJsonValue(Object o) throws IllegalAccessException  {

        if (o == null) {
            return null;
        }

        JsonSerializer serializer = null;

        Object result = null;
        Iterator<JsonSerializer> itr = serializers.iterator();
        while (itr.hasNext()) {
            serializer = itr.next();
            if (serializer.supports(o.getClass())) {
                result = serializer.serialize(o);
                if (result != null)
                    return result;
            }
        }
        throw new IllegalArgumentException("Unsupported Class : " + o.getClass());
    }

}
