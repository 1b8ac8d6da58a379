/*
 * Multimap helpers that keep a Collection per key in a plain Map and create that collection on the
 * first add for the key.
 */
package com.lorvoria.editlive.common;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

public class MapValueUtils
{
    private MapValueUtils()
    {
    }

    /**
     * Allows duplicates and keeps insertion order by using a LinkedList.
     */
    public static void addToList(Object key, Object value, Map map)
    {
        // Any existing value for key must be a Collection, or the cast throws ClassCastException.
        // Whatever collection is already there is used, no matter which method created it.
        Collection coll = (Collection)map.get(key);
        if (coll == null)
        {
            coll = new LinkedList();
            map.put(key, coll);
        }
        coll.add(value);
    }

    public static void addToSet(Object key, Object value, Map map)
    {
        Collection set = (Collection)map.get(key);
        if (set == null)
        {
            set = new HashSet();
            map.put(key, set);
        }
        set.add(value);
    }
}
