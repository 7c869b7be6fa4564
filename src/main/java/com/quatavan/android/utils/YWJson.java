package com.quatavan.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * JSON to bean and back by field names (declared and inherited fields; static and final ones are
 * skipped when filling).
 */
public class YWJson {

    /**
     * Fills the bean's fields from the keys of the same name and returns the bean. Keys that are
     * absent or null leave the field as it is; nested objects are filled into the field's current
     * value, or a new one.
     */
    public static <T> T toBean(JSONObject json, T bean) throws Exception {
        // getAllFields already drops static fields, and finals are skipped below. Subclass fields
        // come first.
        for (Field field : getAllFields(bean.getClass())) {
            // isNull is true for an absent key and for JSON null alike, so both leave the field as
            // it is.
            if (Modifier.isFinal(field.getModifiers()) || json.isNull(field.getName())) {
                continue;
            }
            // Needed for private fields.
            field.setAccessible(true);
            // The current value is passed so a nested object is filled in place, not replaced.
            Object value = toValue(json.get(field.getName()), field.getType(), field.getGenericType(), field.get(bean));
            field.set(bean, value);
        }
        return bean;
    }

    private static Object toValue(Object value, Class<?> type, Type genericType, Object current) throws Exception {
        if (type == String.class) {
            // Any JSON value becomes text: 5 gives "5", and an object gives its JSON text.
            return String.valueOf(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return YWUtils.fmtBool(value);
        } else if (type == int.class || type == Integer.class) {
            // Truncated through double: 3.9 gives 3.
            return (int) YWUtils.fmtDouble(value);
        } else if (type == long.class || type == Long.class) {
            // A Number is converted directly, because going through double would lose digits above
            // 2^53.
            return value instanceof Number ? ((Number) value).longValue() : YWUtils.fmtLong(value);
        } else if (type == float.class || type == Float.class) {
            return YWUtils.fmtFloat(value);
        } else if (type == double.class || type == Double.class) {
            return YWUtils.fmtDouble(value);
        } else if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
            // The element type comes from the field's generic type, e.g. List<Notice>
            Type elementType = genericType instanceof ParameterizedType
                    ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : Object.class;
            // An element type that is not a plain class leaves each element as its raw JSON value.
            Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType : Object.class;
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // JSON nulls stay as null at the same index. Nested beans are always new
                // instances, since no current value is passed.
                list.add(array.isNull(i) ? null : toValue(array.get(i), elementClass, elementClass, null));
            }
            // A new list replaces the field's list. Nothing from the old list is kept.
            return list;
        } else if (value instanceof JSONObject && type != Object.class && !type.isInstance(value)) {
            // A new instance needs a no-argument constructor. It may be private.
            return toBean((JSONObject) value, current != null ? current : newInstance(type));
        }
        // A value of another type (e.g. "" where an object is expected) leaves the field as it is
        return type.isInstance(value) ? value : current;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Merges the keys of a JSON object into the map. Values keep their JSON types (String,
     * Boolean, numbers, JSONObject, JSONArray); null becomes absent. YWHashMap.get converts them
     * to the type of the default it is given.
     */
    public static void toBRMap(String json, YWHashMap map) throws JSONException {
        JSONObject object = new JSONObject(json);
        JSONArray names = object.names();
        // names() is null for an empty object, so an empty object changes nothing.
        for (int i = 0; names != null && i < names.length(); i++) {
            String key = names.getString(i);
            // Keys absent from the JSON stay in the map. Only an explicit null removes a key.
            if (object.isNull(key)) {
                map.remove(key);
            } else {
                map.put(key, object.get(key));
            }
        }
    }

    /**
     * The bean as JSON text from its fields; "null" for null.
     */
    public static String toJson(Object bean) {
        try {
            // JSONObject.NULL prints as "null".
            return String.valueOf(toJsonValue(bean));
        } catch (Throwable t) {
            YWLogger.w(t, "To json failed");
            // On failure the result is the bean's toString, which need not be JSON.
            return String.valueOf(bean);
        }
    }

    private static Object toJsonValue(Object value) throws Exception {
        if (value == null) {
            // NULL keeps the key in the output, whereas putting a null removes it.
            return JSONObject.NULL;
        } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        } else if (value instanceof Enum) {
            // Enums are written by name, e.g. online.
            return ((Enum<?>) value).name();
        } else if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        } else if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        // Any other object is written field by field, final fields included, though toBean skips
        // them when reading. Beans that refer to each other in a cycle recurse until the stack
        // overflows, which toJson catches.
        JSONObject object = new JSONObject();
        for (Field field : getAllFields(value.getClass())) {
            field.setAccessible(true);
            object.put(field.getName(), toJsonValue(field.get(value)));
        }
        return object;
    }

    /**
     * The class's instance fields and those of its superclasses (subclass first).
     */
    public static List<Field> getAllFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        // Stops before Object. A field that hides a superclass field of the same name is listed
        // twice, and in toJson the superclass value, written last, wins.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // left out.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
