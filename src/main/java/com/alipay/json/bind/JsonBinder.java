/*
 * Turns JSON text or already parsed JSON values into instances of a requested Java type. parseJson
 * trims the text and, by its outer brackets, parses it into a JSONArray or JSONObject or keeps it
 * as a plain string, then bind offers the value to each registered deserializer in turn. The first
 * supporting handler that returns non-null wins, and handlers call bind again for nested elements
 * and fields.
 */
package com.alipay.json.bind;

import com.alipay.json.util.TypeUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.alipay.JSONArray;
import org.json.alipay.JSONException;
import org.json.alipay.JSONObject;

public final class JsonBinder {

    /**
     * Order matters: SetHandler sits before CollectionHandler so Set targets get its HashSet, and
     * ObjectHandler, which supports every class, must stay last.
     */
    static List<JsonDeserializer> deserializers = new ArrayList<JsonDeserializer>();

    static {
        deserializers.add(new SimpleTypeHandler());
        deserializers.add(new DateHandler());
        deserializers.add(new EnumHandler());
        deserializers.add(new MapHandler());
        deserializers.add(new SetHandler());
        deserializers.add(new CollectionHandler());
        deserializers.add(new ArrayHandler());
        deserializers.add(new ObjectHandler());
    }

    /**
     * parse json and bind it to the given type.
     */
    public final static Object parseJson(String json, Type type) throws IllegalAccessException, InstantiationException,
            JSONException {

        if (json == null || json.length() == 0) {
            return null;
        } else {
            json = json.trim();
        }
        Object operator;
        Object result;
        if (json.startsWith("[") && json.endsWith("]")) {
            operator = new JSONArray(json);
            result = bind(operator, type);

        } else if (json.startsWith("{") && json.endsWith("}")) {
            operator = new JSONObject(json);
            result = bind(operator, type);
        } else {
            // 4.处理基本类型
            result = bind(json, type);
        }
        return result;
    }

    /**
     * Returns null when every supporting handler returns null; exceptions thrown by a handler
     * propagate to the caller.
     */
    public final static Object bind(Object value, Type type) throws IllegalAccessException, InstantiationException, JSONException {
        Object result = null;
        Class<?> rawType = TypeUtils.getRawClass(type);
        Iterator<JsonDeserializer> itr = deserializers.iterator();
        while (itr.hasNext()) {
            JsonDeserializer unmarshaller = itr.next();
            if (unmarshaller.supports(rawType)) {
                result = unmarshaller.deserialize(value, type);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

}
