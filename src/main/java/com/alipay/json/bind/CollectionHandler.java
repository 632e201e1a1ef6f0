/*
 * Converts Collections to lists of JSON values and JSON arrays back into Collections whose
 * concrete class is picked from the declared type. Elements pass through JsonEncoder and
 * JsonBinder, so nested types recurse.
 */
package com.alipay.json.bind;

import com.alipay.json.util.TypeUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;

import org.json.alipay.JSONArray;
import org.json.alipay.JSONException;

/**
 * Collection类型的Handler
 */
public final class CollectionHandler implements JsonDeserializer, JsonSerializer {

	@Override
	public final Object serialize(Object o) throws IllegalAccessException {
		List<Object> jsonArray = new ArrayList<Object>();
		for (Object item : (Iterable<?>) o) {
			jsonArray.add(JsonEncoder.toJsonValue(item));
		}
		return jsonArray;
	}

	/**
	 * Only parameterized targets are accepted, since the element type comes from the first type
	 * argument; a raw List throws after the collection has already been created. Non-JSONArray
	 * input yields null so JsonBinder tries its next handler.
	 */
	@Override
	public final Object deserialize(Object result, Type type)
			throws IllegalAccessException, InstantiationException, JSONException {
		if (!result.getClass().equals(JSONArray.class))
			return null;
		Class<?> clazz = TypeUtils.getRawClass(type);
		JSONArray arr = (JSONArray) result;
		Collection<Object> collection = createCollection(clazz, type);
		if (type instanceof ParameterizedType) {
			Type[] types = ((ParameterizedType) type).getActualTypeArguments();
			Type elementType = types[0];
			int size = arr.a.size();
			for (int i = 0; i < size; i++) {
				collection.add(JsonBinder.bind(arr.a(i), elementType));
			}
			return collection;
		}
		throw new IllegalArgumentException(
				"Does not support the implement for generics.");
	}

	@SuppressWarnings({ "rawtypes" })
	private static Collection createCollection(Class rawClass, Type type) {
		Collection collection;
		if (rawClass == AbstractCollection.class) {
			collection = new ArrayList();
		} else if (rawClass.isAssignableFrom(HashSet.class)) {
			collection = new HashSet();
		} else if (rawClass.isAssignableFrom(LinkedHashSet.class)) {
			collection = new LinkedHashSet();
		} else if (rawClass.isAssignableFrom(TreeSet.class)) {
			collection = new TreeSet();
		} else if (rawClass.isAssignableFrom(ArrayList.class)) {
			collection = new ArrayList();
		} else if (rawClass.isAssignableFrom(EnumSet.class)) {
			Type itemType;
			if (type instanceof ParameterizedType) {
				itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
			} else {
				itemType = Object.class;
			}
			collection = EnumSet.noneOf((Class) itemType);
		} else {
			try {
				collection = (Collection) rawClass.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException(
						"create instane error, class " + rawClass.getName());
			}
		}
		return collection;
	}

	@Override
	public final boolean supports(Class<?> clazz) {
		return Collection.class.isAssignableFrom(clazz);
	}

}
