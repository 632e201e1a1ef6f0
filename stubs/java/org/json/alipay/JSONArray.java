/*
 * Stand-in for org.json.alipay.JSONArray, the JSON array class of the org.json copy that the Alipay
 * SDK ships. No registry serves it (the served Alipay SDK, com.alipay.sdk:alipaysdk-android, holds
 * org.json.alipay.JSONException and its own short-named classes, no JSONObject or JSONArray), so
 * this keeps only the members com.alipay.json.bind uses and hands parsing and printing on to org.json.
 */
package org.json.alipay;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONArray {

    /** The elements; nested objects and arrays are this package's JSONObject and JSONArray. */
    public List<Object> a;

    public JSONArray(String source) throws JSONException {
        this(parse(source));
    }

    public JSONArray(Collection<?> collection) {
        a = new ArrayList<Object>(collection);
    }

    JSONArray(org.json.JSONArray json) {
        a = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            a.add(fromOrg(json.opt(i)));
        }
    }

    private static org.json.JSONArray parse(String source) throws JSONException {
        try {
            return new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The element at the index. */
    public Object a(int index) {
        return a.get(index);
    }

    @Override
    public String toString() {
        return toOrg(this).toString();
    }

    /** An org.json value as this package's: objects and arrays wrapped, scalars and NULL as they are. */
    static Object fromOrg(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        } else if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    /** A value for printing by org.json: this package's objects, Maps and Collections become org.json ones. */
    static Object toOrg(Object value) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).a;
        } else if (value instanceof JSONArray) {
            value = ((JSONArray) value).a;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), toOrg(entry.getValue()));
            }
            return new org.json.JSONObject(map);
        } else if (value instanceof Collection) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (Collection<?>) value) {
                list.add(toOrg(item));
            }
            return new org.json.JSONArray(list);
        }
        return org.json.JSONObject.wrap(value);
    }
}
