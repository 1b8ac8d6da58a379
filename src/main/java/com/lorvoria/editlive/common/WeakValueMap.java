package com.lorvoria.editlive.common;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Backing map to store elements in weak references
 * with ability to perform a smart clean-up on dead objects
 */
public class WeakValueMap extends TreeMap {
  /**
   * References to collected values arrive here. Each one carries its key so its entry can be
   * removed.
   */
  private final ReferenceQueue queue = new ReferenceQueue();

  public WeakValueMap() {
  }

  public WeakValueMap(Map map) {
    Iterator i = map.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * The value is stored wrapped. What super.put returns is the previous wrapper reference, not the
   * previous value.
   */
  public Object put(Object key, Object value) {
    expungeStaleEntries();
    return super.put(key, new KeyedWeakReference(key, value, queue));
  }

  /**
   * Returns null both for a missing key and for a value already collected.
   */
  public Object get(Object key) {
    expungeStaleEntries();
    WeakReference ref = (WeakReference) super.get(key);
    if (ref != null) {
      return ref.get();
    } else {
      return null;
    }
  }

  /**
   * Cleanly wrapped iterator unwrapping weak references before returning in iteration
   * @return values
   */
  public Collection values() {
    expungeStaleEntries();
    // Values come back through a proxy. Reference results are unwrapped and iterators are proxied
    // too, so next() yields the value. A value collected but not yet expunged shows up as null.
    return (Collection) ReferenceUnwrappingHandler.createProxy(super.values());
  }

  public boolean containsValue(Object value) {
    expungeStaleEntries();
    Iterator i = values().iterator();
    while (i.hasNext()) {
      Object item = i.next();
      // The identity test also matches a null argument against such collected entries.
      if ((item != null && item.equals(value)) || (item == value)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Drains the queue on every access, removing each dead entry by the key it was stored under,
   * unless that key holds a newer value.
   */
  private void expungeStaleEntries() {
    KeyedWeakReference zombie = (KeyedWeakReference) queue.poll();
    while (zombie != null) {
      if (super.get(zombie.getKey()) == zombie) {
        super.remove(zombie.getKey());
      }
      zombie = (KeyedWeakReference) queue.poll();
    }
  }

  /**
   * Extends {@link WeakReference} to hang onto the Key that put the reference in the list and
   * as a result allows the smart clean up
   */
  protected static class KeyedWeakReference extends WeakReference {
    private Object key;

    public KeyedWeakReference(Object key, Object referant, ReferenceQueue referenceQueue) {
      super(referant, referenceQueue);
      this.key = key;
    }

    public Object getKey() {
      return this.key;
    }
  }

  /**
   * Proxy InvocationHandler class for unwrapping WeakReferences within the iterator from the collection
   */
  private static class ReferenceUnwrappingHandler implements InvocationHandler {
    private Object target;

    /**
     * Gathers the interfaces declared by the class and each superclass. Superinterfaces are not
     * gathered.
     */
    public static Object createProxy(Object target) {
      // Reflected interfaces from class
      List interfaces = new ArrayList();
      for (Class clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
        for (int i = 0; i < clazz.getInterfaces().length; i++) {
          interfaces.add(clazz.getInterfaces()[i]);
        }
      }

      Class[] interfaceArray = (Class[]) interfaces.toArray(new Class[interfaces.size()]);
      return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaceArray, new ReferenceUnwrappingHandler(target));
    }

    private ReferenceUnwrappingHandler(Object target) {
      this.target = target;
    }

    /**
     * Void methods pass straight through. Exceptions from the target come back as RuntimeException
     * without the original cause.
     */
    public Object invoke(Object proxy, Method method, Object[] args) {
      try {
        if (method.getReturnType().equals(void.class)) {
          return invokeTarget(method, args);
        } else {
          Object result = invokeTarget(method, args);

          if (result instanceof Reference) {
            return ((Reference) result).get();
          } else if (result instanceof Iterator) {
            return createProxy(result);
          } else {
            return result;
          }
        }
      } catch (InvocationTargetException ex) {
        System.err.println("Failed to invoke method.");
        ex.printStackTrace();
        throw new RuntimeException("Failed to invoke method.");
      } catch (IllegalAccessException ex) {
        System.err.println("Failed to invoke method.");
        ex.printStackTrace();
        throw new RuntimeException("Failed to invoke method.");
      }
    }

    private Object invokeTarget(Method method, Object[] _args) throws InvocationTargetException, IllegalAccessException {
      return method.invoke(target, _args);
    }
  }
}
