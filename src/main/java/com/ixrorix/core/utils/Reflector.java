/*
 * Chained reflection helper over one class and an optional target object. on starts from a class
 * name with no target, and with starts from an object. A constructor or field is selected next and
 * then used by newInstance, or by get and set. All failures are rethrown as ReflectedException
 * with the cause attached.
 */
package com.ixrorix.core.utils;

import com.ixrorix.sdk.libx.Reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * 链式反射工具：类、构造器与字段的查找和访问
 */
public class Reflector {

    public static class ReflectedException extends Exception {
        public ReflectedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * 按所选构造器的参数类型生成实参
     */
    public interface CallTypes {
        Object[] getArgs(Class[] types);
    }

    private final Class<?> type;
    private final Object caller;
    /**
     * Set by either constructor method; newInstance needs it chosen first.
     */
    private Constructor<?> constructor;
    /**
     * Stays null until field succeeds; get and set called before that throw ReflectedException.
     */
    private Field field;

    private Reflector(Class<?> type, Object caller) {
        this.type = type;
        this.caller = caller;
    }

    public static Reflector on(String className) throws ReflectedException {
        try {
            return new Reflector(Class.forName(className), null);
        } catch (Throwable e) {
            throw new ReflectedException("class not found: " + className, e);
        }
    }

    public static Reflector with(Object caller) {
        // The target's runtime class is used, so a subclass instance is looked up on the subclass.
        return new Reflector(caller.getClass(), caller);
    }

    public Reflector constructor(Class[] types) throws ReflectedException {
        try {
            constructor = type.getDeclaredConstructor(types);
            // setAccessible lets private constructors be called.
            constructor.setAccessible(true);
            return this;
        } catch (Throwable e) {
            throw new ReflectedException("constructor not found in " + type.getName(), e);
        }
    }

    public Reflector constructor(int index) throws ReflectedException {
        try {
            // An out-of-range index throws inside the try and is reported as a ReflectedException.
            constructor = type.getDeclaredConstructors()[index];
            constructor.setAccessible(true);
            return this;
        } catch (Throwable e) {
            throw new ReflectedException("no constructor " + index + " in " + type.getName(), e);
        }
    }

    public Object newInstance(Object... args) throws ReflectedException {
        try {
            return constructor.newInstance(args);
        } catch (Throwable e) {
            throw new ReflectedException("cannot create " + type.getName(), e);
        }
    }

    public Object newInstance(CallTypes callTypes) throws ReflectedException {
        // The callback gets the chosen constructor's parameter types and returns matching
        // arguments; this call sits outside any try, so a constructor must be chosen first.
        return newInstance(callTypes.getArgs(constructor.getParameterTypes()));
    }

    /**
     * 选中字段（含父类）；之后的get/set作用于最后选中的字段
     */
    public Reflector field(String name) throws ReflectedException {
        field = Reflect.getDeclaredField(type, name);
        if (field == null) {
            throw new ReflectedException("field not found: " + name, null);
        }
        return this;
    }

    public Object get() throws ReflectedException {
        try {
            // Reflectors from on() have a null target, so only static fields can be read or
            // written through them.
            return field.get(caller);
        } catch (Throwable e) {
            throw new ReflectedException("cannot read " + field, e);
        }
    }

    public void set(Object value) throws ReflectedException {
        try {
            field.set(caller, value);
        } catch (Throwable e) {
            throw new ReflectedException("cannot write " + field, e);
        }
    }
}
