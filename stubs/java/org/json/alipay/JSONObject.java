/*
 * Stand-in for org.json.alipay.JSONObject, the JSON object class of the org.json copy that the Alipay
 * SDK ships. No registry serves it (the served Alipay SDK, com.alipay.sdk:alipaysdk-android, holds
 * org.json.alipay.JSONException and its own short-named classes, no JSONObject or JSONArray), so
 * this keeps only the members com.alipay.json.bind uses and hands parsing and printing on to org.json.
 */
package org.json.alipay;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject {

    /** The name/value pairs; nested objects and arrays are this package's JSONObject and JSONArray. */
    public Map<String, Object> a;

    public JSONObject(String source) throws JSONException {
        this(parse(source));
    }

    public JSONObject(Map<String, Object> map) {
        a = new LinkedHashMap<String, Object>(map);
    }

    JSONObject(org.json.JSONObject json) {
        a = new LinkedHashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            a.put(key, JSONArray.fromOrg(json.opt(key)));
        }
    }

    private static org.json.JSONObject parse(String source) throws JSONException {
        try {
            return new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value for the key, or null when absent. */
    public Object a(String key) {
        return a.get(key);
    }

    public static String quote(String string) {
        return org.json.JSONObject.quote(string);
    }

    @Override
    public String toString() {
        return JSONArray.toOrg(this).toString();
    }
}
