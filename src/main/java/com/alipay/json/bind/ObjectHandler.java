/*
 * Maps a plain object to a sorted map of its field values and fills a new instance from a JSON
 * object, walking the class and each superclass up to Object. Field values pass through
 * JsonEncoder and JsonBinder, so nested objects recurse. ObjectHandler accepts every class, so the
 * handler lists place it last as a fallback.
 */
package com.alipay.json.bind;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.TreeMap;

import org.json.alipay.JSONException;
import org.json.alipay.JSONObject;

/**
 * 普通对象的Handler，按字段反射读写
 */
public final class ObjectHandler implements JsonDeserializer, JsonSerializer {

    /**
     * Null fields are left out, and because subclass fields are read first, a superclass field
     * with the same name overwrites the subclass entry. The TreeMap keeps keys in name order.
     */
    @Override
    public final Object serialize(Object object) throws IllegalAccessException {
        TreeMap<String, Object> jsonObject = new TreeMap<String, Object>();

        Class<? extends Object> clazz = object.getClass();
        Field[] fields = clazz.getDeclaredFields();

        while (!clazz.equals(Object.class)) {
            if (fields != null && fields.length > 0) {
                for (Field field : fields) {
                    Object value = getValue(field, object);
                    if (value != null) {
                        jsonObject.put(field.getName(), value);
                    }
                }
            }
            clazz = clazz.getSuperclass();
            fields = clazz.getDeclaredFields();
        }
        return jsonObject;
    }

    private static Object getValue(Field field, Object object) throws IllegalAccessException {
        if (field == null || object == null) {
            return null;
        }
        // 跳过内部类持有的外部类引用
        if ("this$0".equals(field.getName())) {
            return null;
        }
        // 跳过静态字段，它们不属于对象的值
        if (Modifier.isStatic(field.getModifiers())) {
            return null;
        }
        boolean accessible = field.isAccessible();
        // Made accessible so private fields can be read.
        field.setAccessible(true);
        Object value = field.get(object);
        if (value == null) {
            return null;
        }
        field.setAccessible(accessible);
        return JsonEncoder.toJsonValue(value);
    }

    /**
     * The target must be a plain Class with a no-argument constructor, since it is cast to Class
     * and built by newInstance. Each non-static field whose name passes the containsKey check on
     * jsonObject.a is set from JsonBinder.bind with the field's generic type, so a List<Item>
     * field gets Item elements; other fields keep the values newInstance left.
     */
    @Override
    public final Object deserialize(Object value, Type type) throws IllegalAccessException, InstantiationException,
            JSONException {
        if (!value.getClass().equals(JSONObject.class))
            return null;

        JSONObject jsonObject = (JSONObject) value;
        Class<?> clazz = (Class<?>) type;
        Object object = clazz.newInstance();
        while (!clazz.equals(Object.class)) {
            Field[] fields = clazz.getDeclaredFields();
            if (fields != null && fields.length > 0) {
                for (Field field : fields) {
                    String name = field.getName();

                    Type fieldType = field.getGenericType();

                    if (jsonObject.a.containsKey(name) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(object, JsonBinder.bind(jsonObject.a(name), fieldType));
                    }

                }
            }
            clazz = clazz.getSuperclass();
        }
        return object;
    }

    @Override
    public final boolean supports(Class<?> clazz) {
        return true;
    }



}
