/*
 * Stand-in for the Facebook SDK's GraphObject: a typed view of a JSON object. A getter getFoo of
 * an interface that extends GraphObject reads the JSON property "foo".
 */
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.AbstractList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface GraphObject
{
    final class Factory
    {
        private Factory()
        {
        }

        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass)
        {
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                new Class<?>[] {graphObjectClass}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        String name = method.getName();
                        if (method.getDeclaringClass() == Object.class)
                        {
                            return name.equals("equals") ? proxy == args[0]
                                : name.equals("hashCode") ? System.identityHashCode(proxy) : json.toString();
                        }
                        // This stub only lowercases the first letter after the three-letter
                        // prefix, so getFirstName reads firstName, unlike the Facebook SDK, which
                        // reads first_name. A setter such as setName is also read here as a getter
                        // of "name".
                        String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                        return convert(json.opt(property), method.getReturnType(), method.getGenericReturnType());
                    }
                }));
        }

        @SuppressWarnings("unchecked")
        static Object convert(Object value, Class<?> type, Type genericType)
        {
            if (value == null || value == JSONObject.NULL)
            {
                return null;
            }
            if (type == String.class)
            {
                return value.toString();
            }
            if (type == Boolean.class)
            {
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            }
            if (GraphObjectList.class.isAssignableFrom(type) && value instanceof JSONArray)
            {
                Class<?> itemType = GraphObject.class;
                if (genericType instanceof ParameterizedType)
                {
                    itemType = (Class<?>)((ParameterizedType)genericType).getActualTypeArguments()[0];
                }
                return new JsonList((JSONArray)value, (Class<? extends GraphObject>)itemType);
            }
            if (GraphObject.class.isAssignableFrom(type) && value instanceof JSONObject)
            {
                return create((JSONObject)value, (Class<? extends GraphObject>)type);
            }
            return type.isInstance(value) ? value : null;
        }
    }

    /** A GraphObjectList over a JSON array whose items are seen as the given interface. */
    final class JsonList extends AbstractList<GraphObject> implements GraphObjectList<GraphObject>
    {
        private final JSONArray m_array;
        private final Class<? extends GraphObject> m_itemType;

        JsonList(JSONArray array, Class<? extends GraphObject> itemType)
        {
            m_array = array;
            m_itemType = itemType;
        }

        @Override
        public GraphObject get(int index)
        {
            return (GraphObject)Factory.convert(m_array.opt(index), m_itemType, m_itemType);
        }

        @Override
        public int size()
        {
            return m_array.length();
        }

        @SuppressWarnings("unchecked")
        public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass)
        {
            return (GraphObjectList<U>)(GraphObjectList<?>)new JsonList(m_array, graphObjectClass);
        }
    }
}
