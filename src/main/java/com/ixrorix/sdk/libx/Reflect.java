/*
 * Wraps Java reflection so that lookups and calls give null or false on failure instead of
 * throwing. Methods are sought first through getMethod, which sees public members including
 * inherited ones. If that fails, getDeclaredMethod walks the superclass chain for declared members
 * of any access. Fields named by string always go through the same chain walk, and members found
 * by a walk are made accessible before use. A null result cannot tell a failure from a member that
 * really returned or held null.
 */
package com.ixrorix.sdk.libx;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflect {
    public static final String TAG = "Reflect";

    /**
     * Returns null for a null instance, when no method matches the name and exact parameter types,
     * or when the call throws; exceptions from inside the invoked method are swallowed too.
     */
    public static Object invokeMethod(Object instance, String methodName, Class[] parameterTypes, Object[] args) {
        if (instance == null) return null;
        Class clazz = instance.getClass();
        Method method;
        try {
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            method = getDeclaredMethod(clazz,methodName,parameterTypes);
        }

        if (method != null) {
            try {
                method.setAccessible(true);
                return method.invoke(instance, args);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static Object invokeStaticMethod(Class<?> clazz, String methodName) {
        return invokeStaticMethod(clazz,methodName, new Class[0], new Object[0]);
    }
    /**
     * Invokes with a null receiver, so an instance method found here fails inside invoke and the
     * call returns null.
     */
    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class[] parameterTypes, Object[] args) {
        Method method;
        try {
            method = clazz.getMethod(methodName,parameterTypes);
        } catch (Exception e) {
            method = getDeclaredMethod(clazz,methodName,parameterTypes);
        }

        if (method != null) {
            try {
                return method.invoke(null, args);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * 设置对象的字段参数
     * @param obj 设置的对象
     * @param fieldName 字段名称/参数名称
     * @param value 需要赋予的参数值
     */
    public static boolean setFieldValue(Object obj, String fieldName, Object value) {
        // obj.getClass() runs outside any try, so a null obj throws NullPointerException instead
        // of returning false.
        Field field = getDeclaredField(obj.getClass(), fieldName);
        if (field == null) return false;
        return setFieldValue(obj,field,value);
    }
    public static boolean setFieldValue(Object obj, Field field, Object value){
        if (field == null) return false;
        try {
            field.setAccessible(true);
            field.set(obj, value);
            return true;
        }catch (IllegalAccessException e){
        }
        return false;
    }
    public static boolean setStaticFieldValue(Class<?> clazz, String fieldName, Object value){
        try {
            Field field = getDeclaredField(clazz, fieldName);
            if (field == null) return false;
            field.setAccessible(true);
            field.set(null, value);
            return true;
        }catch (Exception e){}

        return false;
    }
    public static Object getFieldValue(Object object, String fieldName) {
        try {
            // A null object or a missing field throws inside a try further down and ends as a null
            // result.
            Field field = Reflect.getDeclaredField(object.getClass(), fieldName);
            return getFieldValue(object,field);
        }catch (Exception ignore){}
        return null;
    }
    public static Object getFieldValue(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception ignore) {
        }
        return null;
    }

    public static Object getStaticFieldValue(Class<?> clazz, String fieldName){
        try {
            Field field = Reflect.getDeclaredField(clazz, fieldName);
            // A missing field leaves field null; the NullPointerException here is caught and null
            // is returned.
            field.setAccessible(true);
            return field.get(null);
        }catch (Exception ignore){}
        return null;
    }



    /**
     * 获取目标类的定义字段/参数的对象
     */
    public static Field getDeclaredField(Class<?> clazz, String fieldName){
        if (clazz == null) return null;
        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
        }catch (Exception e){}

        // The field is not declared on this class, so the search moves to the superclass and stops
        // past Object, whose superclass is null. A field declared lower in the hierarchy wins over
        // one of the same name higher up.
        if (field == null){
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null) field = getDeclaredField(superClass, fieldName);
        }
        if (field != null) field.setAccessible(true);
        return field;
    }

    public static Method getDeclaredMethod(Class<?> clazz, String methodName, Class[] parameterTypes){
        if (clazz == null) return null;
        Method method = null;
        try {
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
        }catch (Exception e){}

        // Same walk as for fields. Parameter types must match exactly, so a subtype does not find
        // a method declared with its supertype.
        if (method == null){
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null) method = getDeclaredMethod(superClass, methodName, parameterTypes);
        }
        if (method != null) method.setAccessible(true);
        return method;
    }

    public static Class<?> classFrom(String classPath) {
        try {
            // Class.forName resolves through the loader of this class; the overload below takes an
            // explicit loader for classes only that loader can see.
            return Class.forName(classPath);
        } catch (ClassNotFoundException e) {
        }
        return null;
    }
    public static Class<?> classFrom(ClassLoader classLoader, String classPath){
        if (classLoader == null || classPath == null) return null;
        try {
            return classLoader.loadClass(classPath);
        }catch (ClassNotFoundException e){}
        return null;
    }
    public static Object objectFromClassName(String classPath){
        return objectFromClassName(classPath,null);
    }
    public static Object objectFromClassName(String classPath, String staticMethod){
        return objectFromClassName(classPath,staticMethod,new Class[0],new Object[0]);
    }

    public static Object objectFromClassName(String classPath, String staticMethod, Class[] paramClass, Object[] params){
        Class<?> clazz = classFrom(classPath);
        if (clazz == null) return null;
        try {
            // With no static method name, the class is built through its no-argument constructor.
            // Otherwise the static method's return value is taken as the object, for example from
            // a factory method.
            if(staticMethod == null){
                return clazz.newInstance();
            }else {
                return invokeStaticMethod(clazz,staticMethod, paramClass, params);
            }
        }catch (Exception e){}
        return null;
    }
}
