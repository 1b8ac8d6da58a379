package com.lorvoria.editlive.common;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils
{

    /**
     * Invoke a method on an object, looking it up by the runtime classes of the parameters.
     *
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     *
     */
    public static Object invokeMethod(Object object, String methodName, Object[] params)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        // The lookup uses the arguments' exact runtime classes, so a method whose parameter is a
        // supertype or a primitive is not matched. For example, an Integer argument does not find
        // an int parameter. Null params looks up a no-argument method.
        Class[] paramClasses = null;
        if (params != null)
        {
            paramClasses = new Class[params.length];
            for (int i = 0; i < params.length; i++) {
                Object param = params[i];
                if (param != null) {
                   paramClasses[i] = param.getClass();
                }
            }
        }
        final Method method = getAccessibleMethod(object, methodName, paramClasses);
        // Exceptions thrown by the target method arrive wrapped in InvocationTargetException.
        return method.invoke(object, params);
    }

    /**
     * Get a method and bypass visibility restrictions.
     *
     * @param object The object containing the method to get.
     * @param name The name of the method.  i.e."getXYZ"
     * @param parameterTypes An array of the type of the fields parameters.
     * @return The method in the class of the object or super class.
     * @throws NoSuchMethodException
     */
    public static Method getAccessibleMethod(final Object object, final String name, final Class[] parameterTypes) throws NoSuchMethodException
    {
        // The search starts at the runtime class and walks superclasses only. Interfaces are never
        // searched.
        final Class clazz = object.getClass();
        final Method method = findMethod(clazz, name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    /**
     * Get a field and bypass visibilty restrictions.
     *
     * @param clazz The class that should have a declared field.
     * @param name The name of the field.
     * @return The field or a field from a super class.
     */
    public static Field getAccessibleField(final Class clazz, final String name) throws NoSuchFieldException
    {
        // Reached after walking past Object, meaning no class in the chain declares the field.
        if (clazz == null)
        {
            throw new NoSuchFieldException("Invalid field : " + name);
        }

        try
        {
            final Field field = clazz.getDeclaredField(name);
            if (field != null)
            {
                field.setAccessible(true);
            }

            return field;
        }
        catch (NoSuchFieldException ex)
        {
            // The declaration nearest the start class wins, so a subclass field with the same name
            // hides the superclass one.
            return getAccessibleField(clazz.getSuperclass(), name);
        }
    }

    /**
     * Recursively search up the inheritance tree for a method.
     *
     * @param clazz The class to start looking for the method in.
     * @param methodName The name of the method
     * @param parameterTypes The types of the method parameters.
     * @return The method.
     * @throws NoSuchMethodException
     */
    public static Method findMethod(final Class clazz,
                                    final String methodName,
                                    final Class parameterTypes[]) throws NoSuchMethodException
    {
        // Reached after walking past Object, meaning no class in the chain declares the method.
        if (clazz == null)
        {
            throw new NoSuchMethodException("Invalid method : " + methodName);
        }

        try
        {
            // Declared methods of any visibility match at each level, and the nearest override
            // wins.
            final Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        }
        catch (NoSuchMethodException ex)
        {
            return findMethod(clazz.getSuperclass(), methodName, parameterTypes);
        }
    }

}
