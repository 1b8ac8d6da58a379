/*
 * Hashtable that lowercases String keys in put, get and containsKey, so "Color" and "COLOR" name
 * one entry, while keys of other types pass through unchanged. Other inherited methods, such as
 * remove, match keys exactly as they are stored.
 */
package com.lorvoria.editlive.common;

import java.util.Hashtable;
import java.util.Map;

/**
 * Subclass of Hashtable that converts all String keys to lower case in the get, put and containsKey methods.
 */
public class CaseInsensitiveMap extends Hashtable
{
    public CaseInsensitiveMap()
    {

    }

    /**
     * Copies through put, so keys that are equal after lowercasing collapse into one entry and the
     * last one iterated wins; Hashtable rejects null keys and null values.
     */
    public CaseInsensitiveMap(Map m)
    {
        for (Object key : m.keySet())
        {
            put(key, m.get(key));
        }
    }

    public Object put(Object key, Object value)
    {
        if (key instanceof String)
        {
            key = ((String)key).toLowerCase();
        }
        return super.put(key, value);
    }

    public Object get(Object key)
    {
        if (key instanceof String)
        {
            key = ((String)key).toLowerCase();
        }
        return super.get(key);
    }

    public boolean containsKey(Object key)
    {
        if (key instanceof String)
        {
            key = ((String)key).toLowerCase();
        }
        return super.containsKey(key);
    }
}
