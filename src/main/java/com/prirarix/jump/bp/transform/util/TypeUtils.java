package com.prirarix.jump.bp.transform.util;

import com.prirarix.jump.bp.transform.Element;
import com.prirarix.jump.bp.transform.api.TransformContext;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the shapes that data takes: maps, beans, lists and arrays.
 */
public class TypeUtils {

    private TypeUtils() {
    }

    /**
     * A map as it is, a bean as a map of its readable properties, null as an empty map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(Object data) {
        if (data == null) {
            return new HashMap<String, Object>();
        }
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            for (PropertyDescriptor p : properties(data.getClass())) {
                if (p.getReadMethod() != null) {
                    map.put(p.getName(), p.getReadMethod().invoke(data));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read bean " + data.getClass().getName(), e);
        }
        return map;
    }

    /**
     * The map itself when the class is null or a Map, else a new bean of the class filled from the
     * map through its setters.
     */
    public static Object toBean(Map<?, ?> map, Class<?> clazz) {
        if (clazz == null || Map.class.isAssignableFrom(clazz)) {
            return map;
        }
        try {
            Object bean = clazz.getDeclaredConstructor().newInstance();
            for (PropertyDescriptor p : properties(clazz)) {
                if (p.getWriteMethod() != null && map.containsKey(p.getName())) {
                    p.getWriteMethod().invoke(bean, map.get(p.getName()));
                }
            }
            return bean;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot fill bean " + clazz.getName(), e);
        }
    }

    private static PropertyDescriptor[] properties(Class<?> clazz) throws Exception {
        BeanInfo info = Introspector.getBeanInfo(clazz, Object.class);
        return info.getPropertyDescriptors();
    }

    /** The value under the element's name. */
    public static Object getData(Element element, Map<?, ?> map, TransformContext ctx) {
        return map.get(element.getName());
    }

    @SuppressWarnings("unchecked")
    public static void setData(Map<?, ?> map, Element element, Object value) {
        ((Map<String, Object>) map).put(element.getName(), value);
    }

    /** The value named in the body, a map or a bean. */
    public static Object getDataDirectly(String name, Object body, TransformContext ctx) {
        return toMap(body).get(name);
    }

    /** A List as it is; an array or a Collection as a new list; null as an empty list. */
    @SuppressWarnings("unchecked")
    public static List<Object> toList(Object data) {
        if (data == null) {
            return new ArrayList<Object>();
        }
        if (data instanceof List) {
            return (List<Object>) data;
        }
        if (data.getClass().isArray()) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < Array.getLength(data); i++) {
                list.add(Array.get(data, i));
            }
            return list;
        }
        return new ArrayList<Object>((Collection<?>) data);
    }

    /**
     * An array of the component type if given, else of the items' common type, else of Object.
     */
    public static Object toArray(List<?> list, Class<?> componentType, Class<?> itemType) {
        Class<?> type = componentType != null ? componentType : itemType != null ? itemType : Object.class;
        Object array = Array.newInstance(type, list.size());
        for (int i = 0; i < list.size(); i++) {
            Array.set(array, i, list.get(i));
        }
        return array;
    }

    /** The element that encodes: the element itself, no element here handing the work on. */
    public static Element getEncoder(Element element, Object unused, Object data, TransformContext ctx) {
        return element;
    }

    /** The element that decodes: the element itself, no element here handing the work on. */
    public static Element getDecoder(Element element, Object unused, Object source, TransformContext ctx) {
        return element;
    }
}
