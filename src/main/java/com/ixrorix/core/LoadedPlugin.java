/*
 * Holds the class loader of one loaded plugin; only code in PluginManager's package can create
 * one.
 */
package com.ixrorix.core;

/**
 * 已加载的插件，类从其自己的 ClassLoader 加载
 */
public class LoadedPlugin {
    private final ClassLoader classLoader;

    LoadedPlugin(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
